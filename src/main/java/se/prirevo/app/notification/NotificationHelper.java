package se.prirevo.app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import se.prirevo.app.MainActivity;
import se.prirevo.app.R;

/**
 * A helper class for creating notification builders for specific notification types, and for dispatching the
 * notifications.
 */
public class NotificationHelper {

    protected NotificationManagerCompat notificationManagerCompat;
    /**
     * Pre-incremented in nextNotificationId, so the first id is 1001. This keeps download ids
     * above the group summary ids 998 and 999. The counter is not persisted and restarts at 1001
     * in a new process.
     */
    private int notificationCounter = 1000;

    private LinkedList<NotificationEntry> pendingQueue = new LinkedList<>();
    private CountDownTimer flushTimer;
    private WeakReference<Context> contextRef;

    NotificationHelper(NotificationManagerCompat notificationManagerCompat) {
        this.notificationManagerCompat = notificationManagerCompat;
    }

    /**
     * Masking to 28 bits keeps the code non-negative. It wraps every 268,435,456 ms, about 3.1
     * days. Two calls in the same millisecond get the same code and so share one PendingIntent.
     */
    private static int nextRequestCode() {
        return (int) (SystemClock.uptimeMillis() & 0xFFFFFFF);
    }

    /**
     * Returns true if the provided intent was created as the result of a FCM push notification.
     */
    public boolean isFcmPush(Intent intent) {
        return intent != null && intent.getBooleanExtra("isFcmPush", false);
    }

    /**
     * id is the value passed to notify() and is also what replace matching in queueEntry compares.
     */
    protected static class NotificationEntry {
        final int id;
        final NotificationCompat.Builder builder;

        NotificationEntry(int id, NotificationCompat.Builder builder) {
            this.id = id;
            this.builder = builder;
        }
    }

    /**
     * Enqueues a notification for dispatching; queued notifications are posted one at a time
     * every 250 ms. If {@code replace} is true, any previous enqueued notification
     * with the same ID will be removed from the queue.
     */
    public void enqueue(Context context, int id, NotificationCompat.Builder builder, boolean replace) {

        // Only the latest caller's context is kept, and only weakly. If it is collected, the timer
        // stops and queued entries wait for the next enqueue.
        contextRef = new WeakReference<>(context);
        queueEntry(id, builder, replace);

        // A running timer already drains the queue, so a second one is only started when none
        // exists.
        if (flushTimer == null) {
            startFlushTimer();
        }
    }

    /**
     * Cancels the notification with the specified ID.
     */
    public void cancel(int notificationId) {
        notificationManagerCompat.cancel(notificationId);
    }

    /* ---- Notification builders ---- */

    /**
     * Returns the notification which is shown when downloading SmartFaces.
     */
    public Notification buildDownloadingNotification(Context context) {

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "prirevo_channel_download");

        builder.setContentTitle(context.getString(R.string.notification_group_downloading_title));
        builder.setContentText(context.getString(R.string.notification_group_downloading_description));
        builder.setSmallIcon(R.drawable.ic_notification);
        return builder.build();
    }

    /**
     * Returns a {@link NotificationCompat.Builder builder} which will be shown when downloading a PrireVo.
     */
    public NotificationCompat.Builder createProgressBuilder(Context context, int notificationId, String prireVoId,
                                             String prireVoName) {

        NotificationCompat.Builder result =
                new NotificationCompat.Builder(context, "prirevo_channel_download");

        result.setContentTitle(context.getString(R.string.download_prirevo_notification_title_downloading, prireVoName));
        result.setSmallIcon(R.drawable.ic_notification);
        // Determinate bar at 0 of 100.
        result.setProgress(100, 0, false);

        // Taps on a download notification therefore make isFcmPush(intent) return false.
        final boolean isFcmPush = false;
        result.setContentIntent(createPendingIntent(context, prireVoId, isFcmPush));

        result.setOnlyAlertOnce(true);
        result.setOngoing(true);

        return result;
    }

    /**
     * Returns a {@link NotificationCompat.Builder builder} which will be shown when a promo notification arrives.
     */
    public NotificationCompat.Builder createPromoBuilder(Context context,
                                          PendingIntent contentIntent,
                                          String title,
                                          String text,
                                          String largeIconUrl,
                                          Bitmap image) {

        // The cast assumes the launcher mipmap resolves to a BitmapDrawable. Any other drawable
        // type throws ClassCastException.
        Bitmap largeIcon = ((BitmapDrawable) context.getDrawable(R.mipmap.ic_launcher_icon)).getBitmap();

        NotificationCompat.Builder result =
                new NotificationCompat.Builder(context, "prirevo_channel_promo");

        result.setSmallIcon(R.drawable.ic_notification);

        result.setContentTitle(title);
        result.setContentText(text);
        // The image parameter is the large icon here. The launcher bitmap is passed only to the
        // style below.
        result.setLargeIcon(image);

        result.setContentIntent(contentIntent);
        result.setAutoCancel(true);

        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(image);
        style.setSummaryText(text);
        style.bigLargeIcon(largeIcon);
        style.setBigContentTitle(title);

        result.setStyle(style);

        return result;
    }

    public NotificationCompat.Builder createBuilderWithIcon(Context context,
                                          PendingIntent contentIntent,
                                          String title,
                                          String text,
                                          int iconId,
                                          String channel) {

        NotificationCompat.Builder result =
                new NotificationCompat.Builder(context, channel);

        result.setSmallIcon(R.drawable.ic_notification);
        result.setContentTitle(title);
        result.setContentText(text);
        result.setContentIntent(contentIntent);
        result.setAutoCancel(true);

        // Context.getDrawable throws Resources.NotFoundException for an unknown id rather than
        // returning null. A non-bitmap drawable fails the cast.
        BitmapDrawable drawable = (BitmapDrawable) context.getDrawable(iconId);
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                result.setLargeIcon(bitmap);
            }
        }

        return result;
    }

    /**
     * Modifies the provided notification to only contain data associated with the download result. The download
     * result can either be successful (true) or unsuccessful (false).
     */
    public NotificationCompat.Builder updateResultBuilder(Context context, NotificationCompat.Builder builder,
                                           int notificationId, String
                                               prireVoName, boolean downloadSuccess) {

        builder.setContentTitle(context.getString(
                downloadSuccess ? R.string.download_prirevo_notification_title_success : R.string.download_prirevo_notification_title_failure,
                prireVoName
        ));

        builder.setContentText(context.getString(
                downloadSuccess ? R.string.download_prirevo_notification_text_success : R.string.download_prirevo_notification_text_failure)
        );
        // Max 0 with progress 0 removes the progress bar from the result notification.
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        return builder;
    }

    /**
     * Returns the next ID for a notification for a PrireVo download.
     */
    public int nextNotificationId() {
        return ++notificationCounter;
    }

    /**
     * Returns a {@link PendingIntent} which triggers an intent compatible with the
     * {@link MainActivity}.
     *
     * @param context Context reference
     * @param prireVoId ID of the PrireVo to open
     * @param isFcmPush true if the prireVoId belongs to a FCM push notification, otherwise false
     * @return pending intent referencing the MainActivity with the specified options
     */
    public PendingIntent createPendingIntent(Context context, String prireVoId, boolean isFcmPush) {
        Bundle extras = new Bundle();
        extras.putString("PrireVoID", prireVoId);
        return createPendingIntentWithExtras(context, extras, isFcmPush);
    }

    /**
     * Returns a {@link PendingIntent} which triggers an intent compatible with the
     * {@link MainActivity}.
     *
     * @param context Context reference
     * @param extras Extra information to include in the Intent, can be null
     * @param isFcmPush true if the prireVoId belongs to a FCM push notification, otherwise false
     * @return pending intent referencing the MainActivity with the specified options
     */
    public PendingIntent createPendingIntentWithExtras(Context context, Bundle extras, boolean isFcmPush) {
        Intent intent = new Intent(context, MainActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Written after the extras, so it overrides any "isFcmPush" value the caller put in the
        // bundle.
        intent.putExtra("isFcmPush", isFcmPush);

        // Make sure the launcher activity is put on top of the navigation stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A fresh request code keeps PendingIntents for different SmartFaces apart. Intent
        // equality ignores extras, so on a code collision FLAG_UPDATE_CURRENT overwrites the
        // earlier extras.
        return PendingIntent.getActivity(context,
                nextRequestCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posts the provided notification {@link NotificationCompat.Builder builder} to the system
     * {@link NotificationManagerCompat}.
     */
    protected void dispatch(Context context, NotificationEntry entry) {
        notificationManagerCompat.notify(entry.id, entry.builder.build());
    }

    /**
     * 60000 ms at 250 ms per tick gives at most 240 dispatches per timer run. Longer queues are
     * continued by onFinish restarting the timer.
     */
    private void startFlushTimer() {
        // Dispatches one queued notification every 250 ms for up to 60 seconds.
        flushTimer = new CountDownTimer(60000, 250) {
            @Override
            public void onTick(long msUntilFinish) {
                Context context = contextRef.get();
                NotificationEntry entry = context == null ? null : pendingQueue.pollFirst();

                if (context == null || entry == null) {
                    // cancel() suppresses the timer's own onFinish, so it is called directly. That
                    // clears flushTimer and lets the next enqueue start a new timer.
                    cancel();
                    onFinish();
                } else {
                    dispatch(context, entry);
                }
            }

            @Override
            public void onFinish() {
                flushTimer = null;
                // if there still are items in the queue, restart the timer to process the remaining notifications.
                if (contextRef.get() != null && !pendingQueue.isEmpty()) {
                    startFlushTimer();
                }
            }
        }.start();
    }

    private void queueEntry(int id, NotificationCompat.Builder builder, boolean replace) {
        // If replace is true, then remove previous item with the same ID from the queue
        if (replace) {
            // Removes every earlier entry with this id. The new entry then goes to the tail, so a
            // replaced notification loses its queue position.
            for (Iterator<NotificationEntry> it = pendingQueue.iterator(); it.hasNext(); ) {
                NotificationEntry entry = it.next();
                if (id == entry.id) it.remove();
            }
        }

        // Enqueue the notification
        pendingQueue.add(new NotificationEntry(id, builder));
    }
}
