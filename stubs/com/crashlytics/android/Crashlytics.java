// Stand-in for Crashlytics (not served): reports and keys go to the device log.
package com.crashlytics.android;

import android.util.Log;
import com.crashlytics.android.core.CrashlyticsCore;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /**
     * Only writes the device log here; Crashlytics uploads a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
