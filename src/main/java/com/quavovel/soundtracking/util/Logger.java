/*
 * Wraps android.util.Log with methods for each level (verbose, debug, info, warning, error), each
 * with and without a Throwable. Every method forwards its tag and message to Log only while
 * STApplication.IS_RELEASE is false, so nothing is logged through this class in a release build.
 * The flag is read on every call.
 */
package com.quavovel.soundtracking.util;

import android.util.Log;

import com.quavovel.soundtracking.STApplication;

public final class Logger {

	private static final int LOG_LEVEL = 	2;
	
	public static void v(String TAG, String msg) {
		if (!STApplication.IS_RELEASE)
			Log.v(TAG, msg);
	}

	public static void v(String TAG, String msg, Throwable throwable) {
		if (!STApplication.IS_RELEASE)
			Log.v(TAG, msg, throwable);
	}

	public static void d(String TAG, String msg) {
		if (!STApplication.IS_RELEASE)
			Log.d(TAG, msg);
	}

	public static void d(String TAG, String msg, Throwable throwable) {
		if (!STApplication.IS_RELEASE)
			Log.d(TAG, msg, throwable);
	}

	public static void i(String TAG, String msg) {
		if (!STApplication.IS_RELEASE)
			Log.i(TAG, msg);
	}

	public static void i(String TAG, String msg, Throwable throwable) {
		if (!STApplication.IS_RELEASE)
			Log.i(TAG, msg, throwable);
	}

	public static void w(String TAG, String msg) {
		if (!STApplication.IS_RELEASE)
			Log.w(TAG, msg);
	}

	public static void w(String TAG, String msg, Throwable throwable) {
		if (!STApplication.IS_RELEASE)
			Log.w(TAG, msg, throwable);
	}

	public static void e(String TAG, String msg) {
		if (!STApplication.IS_RELEASE)
			Log.e(TAG, msg);
	}

	public static void e(String TAG, String msg, Throwable throwable) {
		if (!STApplication.IS_RELEASE)
			Log.e(TAG, msg, throwable);
	}

}
