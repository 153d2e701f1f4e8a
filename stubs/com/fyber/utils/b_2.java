// Stand-in for the Fyber SDK's obfuscated string check (the Fyber SDK is not served).
package com.fyber.utils;

public final class b_2 {
    public static boolean c(String s) {
        return s == null || s.isEmpty();
    }
}
