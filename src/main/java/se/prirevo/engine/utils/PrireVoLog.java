/*
 * Wraps android.util.Log under the tag "PrireVo". Because LOGGING_DISABLED is a constant true,
 * every method returns before logging. info and log(String) forward to debug.
 */
package se.prirevo.engine.utils;

import android.util.Log;

public class PrireVoLog {
	private final static boolean LOGGING_DISABLED = true;
	private static final String LOG_TAG = "PrireVo";

	public static void debug(String message) {
		if (LOGGING_DISABLED) {
			return;
		}
		Log.d(LOG_TAG, message);
	}

	public static void error(String message) {
		if (LOGGING_DISABLED) {
			return;
		}
		Log.e(LOG_TAG, message);
	}

	public static void error(String message, Exception exception) {
		if (LOGGING_DISABLED) {
			return;
		}
		Log.e(LOG_TAG, message, exception);
	}

	public static void info(String message) {
		debug(message);
	}

	public static void log(String message) {
		debug(message);
	}

	public static void warn(String message) {
		if (LOGGING_DISABLED) {
			return;
		}
		Log.w(LOG_TAG, message);
	}

	/**
	 * Throwables are logged at debug level, not error.
	 */
	public static void log(String message, Throwable throwable) {
		if (LOGGING_DISABLED) {
			return;
		}
		Log.d(LOG_TAG, message, throwable);
	}
}
