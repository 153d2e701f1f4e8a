/*
 * Helpers for app invites and push topics. It builds an invitation intent from string resources
 * with a deep link into the app, reads the `showDialog` flag from an intent, and subscribes to
 * Firebase Messaging topics. Topic names are percent-encoded by `formatTopic` before subscribing.
 * Failures are reported to Crashlytics rather than thrown.
 */
package se.prirevo.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.InvalidParameterException;

import se.prirevo.app.R;
import se.prirevo.app.analytics.PrireVoEvents;

public class InviteHelper {

    public static Intent createInviteIntent(Context context) {
        String title = context.getString(R.string.invitation_title);
        String message = context.getString(R.string.invitation_message);
        Uri deepLink = Uri.parse("se.prirevo.app://SplashScreenActivity");
        Uri customImage = Uri.parse("https://images.example/invites/invite_img.jpg");
        String callToActionText = context.getString(R.string.invitation_call_to_action_text);

        return new AppInviteInvitation.IntentBuilder(title)
                .setMessage(message)
                .setDeepLink(deepLink)
                .setCustomImage(customImage)
                .setCallToActionText(callToActionText)
                .build();
    }

    public static boolean shouldShowDialog(Intent intent) {
        // A null intent or a missing extra means no dialog.
        return intent != null && intent.getBooleanExtra("showDialog", false);
    }

    public static void subscribeToTopic(Context context, String unformattedTopic) {
        final String topic = formatTopic(unformattedTopic);
        if (topic == null) {
            // A topic that cannot be formatted is reported and skipped.
            Crashlytics.logException(new InvalidParameterException("could not format topic: " + unformattedTopic));
            return;
        }

        // Runtime errors from the subscribe call are caught and reported, so one bad topic does
        // not stop the loop in `subscribeToTopics`.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The outcome arrives later: success is logged as an analytics event,
                            // failure as a non-fatal report.
                            if (task.isSuccessful()) {
                                PrireVoEvents.logTopicSubscribed(context, topic);
                            } else {
                                Crashlytics.logException(new InvalidParameterException("could not register topic: " + topic));
                            }
                        }
                    });
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
        }
    }

    public static void subscribeToTopics(Context context, String[] topics) {
        for (String topic : topics) {
            subscribeToTopic(context, topic);
        }
    }

    static String formatTopic(String topic) {
        // `Uri.encode` leaves `( ) ! ' *` as they are, so they are encoded here as well. Example:
        // "a b(1)" becomes "a%20b(1)", then "a%20b%281%29". Null input gives null.
        final String formattedTopic = Uri.encode(topic);
        return formattedTopic != null ?
                formattedTopic.replaceAll("\\(", "%28")
                        .replaceAll("\\)", "%29")
                        .replaceAll("!", "%21")
                        .replaceAll("'", "%27")
                        .replaceAll("\\*", "%2A") : formattedTopic;
    }
}
