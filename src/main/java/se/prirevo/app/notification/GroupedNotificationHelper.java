package se.prirevo.app.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * This class handles notifications for OS versions that support group notifications (Android 7.0
 * and above).
 */
@TargetApi(Build.VERSION_CODES.N)
public class GroupedNotificationHelper extends NotificationHelper {

    GroupedNotificationHelper(Context context) {
        super(NotificationManagerCompat.from(context));
    }

    /**
     * Returns the {@link android.app.Notification group notification} which is shown when
     * downloading SmartFaces.
     */
    @Override
    public Notification buildDownloadingNotification(Context context) {
        return NotificationGroup.DOWNLOADING.createNotification(context);
    }

    /**
     * Returns a {@link NotificationCompat.Builder builder} which will be shown when downloading a PrireVo.
     */
    @Override
    public NotificationCompat.Builder createProgressBuilder(Context context, int notificationId, String prireVoId,
                                             String prireVoName) {

        NotificationCompat.Builder result =
                super.createProgressBuilder(context, notificationId, prireVoId, prireVoName);

        // Every in-progress download shares the DOWNLOADING key. dispatch never posts a summary
        // for that group itself.
        result.setGroup(NotificationGroup.DOWNLOADING.groupKey);

        return result;
    }

    /**
     * Modifies the provided notification to only contain data associated with the download result. The download
     * result can either be successful (true) or unsuccessful (false).
     */
    @Override
    public NotificationCompat.Builder updateResultBuilder(Context context, NotificationCompat.Builder builder,
                                           int notificationId, String
                                               prireVoName, boolean downloadSuccess) {

        // dispatch reads "groupType" back to decide which group summary to post before this
        // notification.
        Bundle bundle = new Bundle();
        bundle.putString("groupType", NotificationGroup.DOWNLOADED.groupKey);

        super.updateResultBuilder(context,
                builder,
                notificationId,
                prireVoName,
                downloadSuccess);

        // Moves the finished download out of the DOWNLOADING group and into DOWNLOADED.
        builder.setGroup(NotificationGroup.DOWNLOADED.groupKey);
        builder.addExtras(bundle);

        return builder;
    }

    /**
     * Returns a {@link NotificationCompat.Builder builder} which will be shown when a promo notification arrives.
     */
    @Override
    public NotificationCompat.Builder createPromoBuilder(Context context,
                                          PendingIntent contentIntent,
                                          String title,
                                          String text,
                                          String largeIconUrl,
                                          Bitmap image) {

        NotificationCompat.Builder result = super.createPromoBuilder(context, contentIntent,
                title,
                text,
                largeIconUrl,
                image);

        // Replaces the style set by super. This one passes null where the base class passed the
        // launcher bitmap.
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(image);
        style.setSummaryText(text);
        style.bigLargeIcon((Bitmap) null);
        style.setBigContentTitle(title);

        result.setStyle(style);

        // Adds an action button labelled with largeIconUrl
        if (contentIntent != null && !TextUtils.isEmpty(largeIconUrl)) {
            result.addAction(0, largeIconUrl, contentIntent);
        }
        return result;
    }

    @Override
    protected void dispatch(Context context, NotificationEntry entry) {
        // The summary is posted before the child. It reuses the group's fixed notificationId each
        // time, so repeated dispatches update one summary instead of adding more.
        Bundle extras = entry.builder.getExtras();

        if (extras != null) {

            // Start by determining the group key for the provided notification builder
            String notificationGroup = extras.getString("groupType");
            // A missing or unrecognised "groupType" gives null, and then only the entry itself is
            // posted.
            NotificationGroup group = NotificationGroup.fromGroupKey(notificationGroup);

            /*
             * If the notification should be added to a group (i.e. group is non-null and not the
             * downloading group), then dispatch the group notification.
             */
            if (group != null && group != NotificationGroup.DOWNLOADING) {
                notificationManagerCompat.notify(group.notificationId, group.createNotification(context));
            }
        }

        // Dispatch regardless of if should be grouped or not:
        super.dispatch(context, entry);
    }
}
