/*
 * Thin static wrappers over android.util.Log. log writes at info level and d at debug level. e and
 * logException write at error level, and logException adds the throwable's stack trace.
 */
package com.belrito.android.logging;

import android.util.Log;

/**
 * Static logger of the screens and the media glue, writing to the Android log under the given tag.
 */
public class Logger {

	private Logger() {
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/** Logs a caught exception with its stack trace. */
	public static void logException(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
