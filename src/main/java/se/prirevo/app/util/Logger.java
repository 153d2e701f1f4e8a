/*
 * Wraps android.util.Log with a single tag and a level threshold that each method checks before
 * writing. The default threshold, INFO, drops verbose and debug messages. debug, error and
 * logException are aliases that pass on to log and logError.
 */
package se.prirevo.app.util;

import android.util.Log;

/**
 * The app's log: messages at or above the set level (android.util.Log levels) go to the system log.
 */
public class Logger {
    private static final String TAG = "PrireVo";
    /**
     * Lower means more output. With VERBOSE every message goes through, and with ERROR only errors
     * do.
     */
    private static int logLevel = Log.INFO;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void logVerbose(String message) {
        if (logLevel <= Log.VERBOSE) {
            Log.v(TAG, message);
        }
    }

    public static void log(String message) {
        log(message, null);
    }

    public static void log(String message, Throwable throwable) {
        // A null throwable is passed on to Log.d for messages that have none.
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, message, throwable);
        }
    }

    public static void debug(String message) {
        log(message);
    }

    public static void error(String message) {
        logError(message);
    }

    public static void logError(String message) {
        logError(message, null);
    }

    public static void logError(String message, Throwable throwable) {
        // Error messages are dropped only when the level is set above ERROR.
        if (logLevel <= Log.ERROR) {
            Log.e(TAG, message, throwable);
        }
    }

    public static void logException(String message, Throwable throwable) {
        logError(message, throwable);
    }
}
