/*
 * Defines the two group summary notifications, each pairing a fixed notification ID and group key
 * with title and description strings. Child notifications join a group by passing the same key to
 * setGroup. GroupedNotificationHelper finds a group with fromGroupKey and posts its summary under
 * notificationId, so posting it again replaces the old summary instead of adding another.
 */
package se.prirevo.app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import se.prirevo.app.MainActivity;
import se.prirevo.app.R;

/**
 * All notification group types.
 */
public enum NotificationGroup {
    /**
     * IDs 999 and 998 stay below the download IDs, which start at 1001 from NotificationHelper's
     * counter, so summaries never replace a child.
     */
    DOWNLOADING(999, "prirevo_group_downloading",
            R.string.notification_group_downloading_title,
            R.string.notification_group_downloading_description),

    DOWNLOADED(998, "prirevo_group_downloaded",
            R.string.notification_group_downloaded_title,
            R.string.notification_group_downloaded_description);

    public final int notificationId;
    public final String groupKey;
    private final int titleResId;
    private final int descriptionResId;

    NotificationGroup(int notificationId, String groupKey, int titleResId, int descriptionResId) {
        this.notificationId = notificationId;
        this.groupKey = groupKey;
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
    }

    /**
     * Builds and returns this group's notification.
     */
    public Notification createNotification(Context context) {
        Intent notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Both groups build the same intent with request code 0, so they share one PendingIntent.
        // FLAG_CANCEL_CURRENT cancels it and issues a fresh one on each call.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                context,
                0,
                notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "prirevo_channel_download");

        builder.setContentTitle(context.getString(titleResId));
        builder.setContentText(context.getString(descriptionResId));

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setGroup(groupKey);
        // Marks this notification as the one the system shows in place of the group's children
        // when they are collapsed.
        builder.setGroupSummary(true);
        builder.setContentIntent(notifyPendingIntent);
        builder.setAutoCancel(true);

        return builder.build();
    }

    /**
     * Returns the enum item which has the groupKey with the specified value or null if no matches are found
     *
     * @param groupKey groupKey value to compare with
     */
    public static NotificationGroup fromGroupKey(String groupKey) {
        // Linear scan over both values: "prirevo_group_downloaded" returns DOWNLOADED, while null
        // or an unknown key matches nothing and falls through.
        for (NotificationGroup group : NotificationGroup.values()) {
            if (group.groupKey.equals(groupKey)) return group;
        }
        return null;
    }

}
