/*
 * Static wrappers that send log messages and caught exceptions to Crashlytics.
 */
package com.gallara.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Writes app events to the crash reporter's log, which also echoes them to logcat.
 */
public class RxLocalLogger {
	public static void log(String message) {
		Crashlytics.log(message);
	}

	public static void logException(Exception e) {
		// Exceptions also go straight to logcat under the tag RxLocal, with their stack trace.
		Log.e("RxLocal", e.getMessage(), e);
		Crashlytics.logException(e);
	}
}
