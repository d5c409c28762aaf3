/*
 * Stand-in for the push service's logger: its messages go to the Android log under "AirMail".
 */
package com.urbanairship;

import android.util.Log;

public class Logger {
	private static final String TAG = "AirMail";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}

	public static void warn(String message, Throwable error) {
		Log.w(TAG, message, error);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void error(String message, Throwable error) {
		Log.e(TAG, message, error);
	}
}
