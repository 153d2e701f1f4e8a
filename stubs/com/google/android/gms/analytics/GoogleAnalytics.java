// Stand-in for Google Analytics for Android (its implementation is not served): trackers log the
// hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource names the property; this stand-in keeps only its id. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
