// Stand-in for the Fyber SDK's logger (the Fyber SDK is not served); a, c and f are its obfuscated
// debug, info and error.
package com.fyber.utils;

import android.util.Log;

public final class FyberLogger {
    private static boolean enabled = true;

    public static boolean isLoggingEnabled() {
        return enabled;
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void a(String tag, String message) {
        debug(tag, message);
    }

    public static void c(String tag, String message) {
        info(tag, message);
    }

    public static void f(String tag, String message) {
        error(tag, message);
    }
}
