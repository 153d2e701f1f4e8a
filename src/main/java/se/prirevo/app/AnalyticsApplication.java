/*
 * Keeps the process-wide GoogleAnalytics instance, set in onCreate, and lazily builds one shared
 * Tracker from the ga_tracker XML config.
 */
package se.prirevo.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    /**
     * Synchronized so concurrent first calls create only one tracker; needs onCreate to have run
     * first, or analytics is still null.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.ga_tracker);
        }

        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = GoogleAnalytics.getInstance(this);
    }
}
