/*
 * Sends each earn-credits action twice: as a Firebase SELECT_CONTENT event with content type
 * earn_credits and the action as item id, and again through logEventAction with earn_credits and
 * the action.
 */
package se.prirevo.app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports the earn-credits actions the user starts on the credits screens.
 */
public final class EventLogger extends BaseAnalytics {

    public static void logEarnCredits(Context context, String action) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "earn_credits");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventAction(context, "earn_credits", action);
    }
}
