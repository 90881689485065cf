/*
 * Stand-in for the Crashlytics crash-reporting service, which no package registry serves. It
 * reports nothing anywhere: it keeps the calls the app makes and writes them to the Android log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Drops defaultMarker, which the add-on uses for items without their own marker.
 */
public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "started for " + context.getPackageName());
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "user identifier: " + identifier);
	}

	public static void setUserName(String name) {
		Log.i(TAG, "user name: " + name);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, key + ": " + value);
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, throwable);
	}
}
