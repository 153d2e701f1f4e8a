/*
 * Callbacks from a DownloadTask to its owning service: progress with the notification builder, a
 * final result with an optional error, or a stop after cancellation.
 */
package se.prirevo.app.download;

import androidx.core.app.NotificationCompat;

import se.prirevo.app.network.ServerHelper;

public interface DownloadCallback {
    void onProgress(int notificationId, NotificationCompat.Builder notification, String prireVoId, int progress);
    void onFinished(int notificationId, String prireVoId, NotificationCompat.Builder notification, ServerHelper.RequestErrorResult error);
    void onStopped(int notificationId, String prireVoId);
}
