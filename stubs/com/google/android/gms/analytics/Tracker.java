// Stand-in for a Google Analytics tracker (its implementation is not served): each hit is logged
// with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Unlike Google Analytics, which dispatches the hit to its servers, this stub only logs
        // it.
        Log.i("Analytics", "screen " + screenName + ": " + hit);
    }
}
