/*
 * Static wrappers over android.util.Log, with several names per level. d and debug write at debug
 * level, and info at info level. e, error and logException write at error level, with a stack
 * trace when an exception or throwable is passed. getTag gives a class's simple name for use as
 * the tag.
 */
package com.belrito.android.logging;

import android.util.Log;

/**
 * Static logger of the libraries and the app, writing to the Android log under the given tag.
 */
public class Logger2 {

	private Logger2() {
	}

	/** Builds a log tag from a class: its simple name. */
	public static String getTag(Class<?> cls) {
		// A class named LoginActivity gives the tag "LoginActivity", without its package.
		return cls.getSimpleName();
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	/** Logs a caught exception with its stack trace. */
	public static void logException(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}
}
