/*
 * Posts a "free credits" reminder notification when an alarm fires. getRewardReminderIntent builds
 * the PendingIntent that points back at this receiver with the revisiting-reward action. onReceive
 * checks for that action, builds a tap intent that opens MainActivity with string extras, and
 * hands a builder with the coins icon and reminder channel to the notification helper, which
 * enqueues it under a fresh id.
 */
package se.prirevo.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import se.prirevo.app.notification.NotificationHandler;
import se.prirevo.app.notification.NotificationHelper;

public class AlarmManagerReceiver extends BroadcastReceiver {

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT mean repeated calls match the same PendingIntent, so
     * scheduling the reminder again reuses it rather than adding another.
     */
    public static PendingIntent getRewardReminderIntent(Context context) {
        Intent intent = new Intent(context, AlarmManagerReceiver.class);
        intent.setAction("se.prirevo.app.action.REVISITING_REWARD_REMINDER");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // The action must equal the string set in getRewardReminderIntent; any other broadcast is
        // ignored.
        if (!"se.prirevo.app.action.REVISITING_REWARD_REMINDER".equals(intent.getAction())) {
            return;
        }

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.putExtra("extraFragmentTag", "creditsFragment");
        mainActivityIntent.putExtra("reminderNotificationType", "revisiting");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationHelper notificationHelper = NotificationHandler.getInstance(context);
        final NotificationCompat.Builder builder = notificationHelper.createBuilderWithIcon(
                context, contentIntent,
                context.getString(R.string.notification_free_credits_title),
                context.getString(R.string.notification_free_credits_body),
                R.drawable.coins_small,
                "prirevo_channel_reminder");
        notificationHelper.enqueue(context, notificationHelper.nextNotificationId(), builder, false);
    }
}
