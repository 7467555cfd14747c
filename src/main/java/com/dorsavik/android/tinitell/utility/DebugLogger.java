/*
 * Wraps android.util.Log so every level forwards only when DEBUG is true. DEBUG is a compile-time
 * constant false, so javac drops the guarded bodies and each call does nothing, though callers
 * still evaluate their arguments, such as string concatenations, before the call.
 */
package com.dorsavik.android.tinitell.utility;

import android.util.Log;

/**
 * Class used to manage LOGS
 * 
 */
public class DebugLogger {

	public static final boolean DEBUG = false;

	public static void v(final String TAG, final String text) {
		if (DEBUG) {
			Log.v(TAG, text);
		}
	}

	public static void d(final String TAG, final String text) {
		if (DEBUG) {
			Log.d(TAG, text);
		}
	}

	public static void i(final String TAG, final String text) {
		if (DEBUG) {
			Log.i(TAG, text);
		}
	}

	public static void w(final String TAG, final String text) {
		if (DEBUG) {
			Log.w(TAG, text);
		}
	}

	public static void w(final String TAG, final String text, final Exception e) {
		if (DEBUG) {
			Log.w(TAG, text, e);
		}
	}

	public static void e(final String TAG, final String text) {
		if (DEBUG) {
			Log.e(TAG, text);
		}
	}

	public static void e(final String TAG, final String text, final Exception e) {
		if (DEBUG) {
			Log.e(TAG, text, e);
		}
	}
	/**
	 * With an Exception argument Java picks the more specific Exception overload; this one takes
	 * other Throwables such as Errors, and both log the same way.
	 */
	public static void e(final String TAG, final String message, final Throwable e) {
		if (DEBUG) {
			Log.e(TAG, message, e);
		}
	}
	
	public static void wtf(final String TAG, final String text) {
		if (DEBUG) {
			Log.wtf(TAG, text);
		}
	}
}
