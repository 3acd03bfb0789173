/*
 * Each method writes only when level is at or below its own priority. Example: after
 * setLogLevel(android.util.Log.INFO), the i and e calls write and the v and d calls are dropped.
 */
package com.evlevio.bestpayclientlite.util;

/** The app's log switch: writes through android.util.Log when the message's level is at or above the set level. */
public class Log {

	/**
	 * VERBOSE by default, so every call writes until setLogLevel raises the level.
	 */
	private static int level = android.util.Log.VERBOSE;

	public static void setLogLevel(int logLevel) {
		level = logLevel;
	}

	public static void v(String tag, String msg) {
		if (level <= android.util.Log.VERBOSE) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (level <= android.util.Log.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (level <= android.util.Log.INFO) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (level <= android.util.Log.ERROR) {
			android.util.Log.e(tag, msg);
		}
	}
}
