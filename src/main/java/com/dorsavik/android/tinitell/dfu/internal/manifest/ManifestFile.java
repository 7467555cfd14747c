/*
 * Wraps one Manifest that subclasses set through the protected field and callers read via
 * getManifest.
 */
package com.dorsavik.android.tinitell.dfu.internal.manifest;

@SuppressWarnings("unused")
public class ManifestFile {
	protected Manifest manifest;
	public Manifest getManifest(){
		return manifest;
	}
}
