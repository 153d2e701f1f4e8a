// Stand-in for the Fyber SDK's device checks (the Fyber SDK is not served).
package com.fyber.utils;

import android.content.Context;
import android.os.Build;

public final class SdkUtils {
    private static Context appContext;

    public static boolean isDeviceSupported() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
