// Stand-in for the Fyber SDK's string checks (the Fyber SDK is not served).
package com.fyber.utils;

public final class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isEmpty(s);
    }
}
