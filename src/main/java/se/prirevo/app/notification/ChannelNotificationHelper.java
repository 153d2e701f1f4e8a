/*
 * Registers the app's download, promo and reminder notification channels with the system as soon
 * as the helper is built, and otherwise behaves exactly like the grouped helper it extends. The
 * download and promo IDs here must match the channel IDs that NotificationHelper and
 * NotificationGroup pass to their builders.
 */
package se.prirevo.app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import se.prirevo.app.R;

/**
 * This class handles notification channels for OS versions that support them (Android 8.0 and above).
 */
@TargetApi(Build.VERSION_CODES.O)
public class ChannelNotificationHelper extends GroupedNotificationHelper {

    ChannelNotificationHelper(Context context) {
        super(context);

        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        // Without the notification service the constructor returns early, so none of the channels
        // are registered.
        if (manager == null) { return; }

        // Low importance lets the frequent progress updates appear without sound.
        NotificationChannel downloadChannel =
                new NotificationChannel("prirevo_channel_download", context.getString(R.string.notification_channel_download_title), NotificationManager.IMPORTANCE_LOW);
        downloadChannel.setDescription(context.getString(R.string.notification_channel_download_description));

        // Creating a channel whose ID already exists is allowed and keeps the importance the user
        // has chosen, so running this on every construction is fine.
        manager.createNotificationChannel(downloadChannel);

        NotificationChannel promoChannel = new NotificationChannel("prirevo_channel_promo", context.getString(R.string.notification_channel_promo_title), NotificationManager.IMPORTANCE_DEFAULT);
        promoChannel.setDescription(context.getString(R.string.notification_channel_promo_description));
        manager.createNotificationChannel(promoChannel);

        NotificationChannel reminderChannel = new NotificationChannel("prirevo_channel_reminder", context.getString(R.string.notification_channel_reminder_title), NotificationManager.IMPORTANCE_DEFAULT);
        reminderChannel.setDescription(context.getString(R.string.notification_channel_reminder_description));
        manager.createNotificationChannel(reminderChannel);
    }
}
