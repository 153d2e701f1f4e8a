// Stand-in for Crashlytics (crash reporting service, not served): logs to the app log.
package com.crashlytics.android;

import se.prirevo.app.util.Logger;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Logger.logException("Crashlytics", throwable);
    }
}
