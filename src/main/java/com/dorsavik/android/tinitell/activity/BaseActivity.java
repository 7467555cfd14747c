package com.dorsavik.android.tinitell.activity;

import android.app.Activity;

/**
 * Common base of the settings and pairing screens.
 */
public class BaseActivity extends Activity {
}
