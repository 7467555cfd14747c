package com.dorsavik.android.tinitell.dfu.internal.manifest;

/**
 * Description of a firmware package, held by ManifestFile.
 */
public class Manifest {
}
