// Stand-in for the Fyber SDK's map check (the Fyber SDK is not served).
package com.fyber.utils;

import java.util.Map;

public final class MapUtils {
    public static boolean isNotEmpty(Map<String, ?> map) {
        return map != null && !map.isEmpty();
    }
}
