/*
 * Thin wrappers over android.util.Log, at debug level for messages and error level for exceptions.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.util.Log;

public class Logger {
	public static void LogMessage(String tag, String message) {
		Log.d(tag, message);
	}

	public static void LogException(String tag, String message) {
		Log.e(tag, message);
	}
}
