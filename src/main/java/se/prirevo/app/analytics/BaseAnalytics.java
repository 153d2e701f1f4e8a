/*
 * Sends analytics to two backends at once: Firebase Analytics events, and Universal Analytics hits
 * through the Tracker held by AnalyticsApplication. Screen tracking sets the Firebase current
 * screen and sends a screen-view hit. The event helpers narrow through logEventAction and
 * logEventLabel down to sendEvent, which builds one event hit. Each hit built here, screen view or
 * event, gets the same three custom dimensions from addCustomDimensions just before it is sent.
 */
package se.prirevo.app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import se.prirevo.app.AnalyticsApplication;
import se.prirevo.app.MainFragment;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.list.detail.PrireVoDetailFragment;
import se.prirevo.engine.utils.PreferenceUtils;

public class BaseAnalytics {

    /**
     * Both backends get the same name, and the tracker's screen name is set before the hit is sent
     * so the hit carries it.
     */
    public static void trackScreen(Activity activity, String name) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        firebaseAnalytics.setCurrentScreen(activity, name, null);

        HitBuilders.HitBuilder<HitBuilders.ScreenViewBuilder> screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        addCustomDimensions(activity, screenViewBuilder);

        // The Activity's Application must be an AnalyticsApplication or this cast throws.
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(name);
        tracker.send(screenViewBuilder.build());
    }

    /**
     * A MainFragment is reported by its selected tab, and every PrireVoDetailFragment under one
     * fixed name. Any other fragment is reported by its tag.
     */
    public static void trackFragment(Activity activity, Fragment fragment) {
        if (fragment instanceof MainFragment) {
            String selectedTab = ((MainFragment) fragment).getSelectedTab();
            trackScreen(activity, selectedTab);
        } else if (fragment instanceof PrireVoDetailFragment) {
            trackScreen(activity, "detailFragment");
        } else {
            trackScreen(activity, fragment.getTag());
        }
    }

    /**
     * A null context or a null or empty event name drops the Firebase event silently.
     */
    protected static void logEvent(Context context, String event, Bundle bundle) {
        if (context != null && !TextUtils.isEmpty(event)) {
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        }
    }

    protected static void logEventAction(Context context, String category, String action) {
        logEventLabel(context, category, action, null);
    }

    protected static void logEventLabel(Context context, String category, String action, String label) {
        sendEvent(context, category, action, label, null);
    }

    /**
     * Only context and category are required; an empty action or label, or a null number, is left
     * off the hit. For example, sendEvent(ctx, "prirevo", "apply", "", null) sends a hit with
     * category and action only.
     */
    protected static void sendEvent(Context context, String category, String action, String label, Long number) {
        if (context != null && !TextUtils.isEmpty(category)) {
            AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

            eventBuilder.setCategory(category);

            if (!TextUtils.isEmpty(action)) {
                eventBuilder.setAction(action);
            }

            if (!TextUtils.isEmpty(label)) {
                eventBuilder.setLabel(label);
            }

            if (number != null) {
                eventBuilder.setValue(number);
            }

            addCustomDimensions(context, eventBuilder);

            application.getTracker().send(eventBuilder.build());
        }
    }

    /**
     * Dimensions 1 and 2 come from two separate getBalance overloads, and only dimension 2 maps -1
     * to "none".
     */
    private static void addCustomDimensions(Context context, HitBuilders.HitBuilder builder) {
        int credits = CoinBalance.getBalance();
        builder.setCustomDimension(1, String.valueOf(credits));

        // -1 means the balance is not known
        int balance = CoinBalance.getBalance(context);
        builder.setCustomDimension(2, balance == -1 ? "none" : String.valueOf(balance));

        // Falls back to "none" when no PrireVo name is stored.
        builder.setCustomDimension(3, PreferenceUtils.getString(context, "selectedPrireVoName", "none"));
    }
}
