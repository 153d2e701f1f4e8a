/*
 * Runs PrireVo downloads from a FIFO queue of pending tasks and a map of running tasks keyed by
 * id, so each id has at most one task. startDownload queues a task, and processQueue starts at
 * most one task per call. Each task that finishes or stops calls back on the main thread, is
 * removed, and calls processQueue again, until both collections are empty; the service then
 * reports idle, leaves the foreground and stops itself. Both listeners must be set before any
 * download calls back, because the callbacks call them directly.
 */
package se.prirevo.app.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.notification.NotificationGroup;
import se.prirevo.app.notification.NotificationHandler;

/**
 * Bound service that runs PrireVo downloads, at most MAX_CONCURRENCY at once, and keeps itself
 * in the foreground while any task runs. Its state is touched from the main thread only, since
 * AsyncTask delivers its callbacks there.
 */
public class PrireVoDownloadService extends Service implements DownloadCallback {
    /**
     * Tasks not yet started. processQueue polls them in insertion order and moves each one into
     * activeDownloads.
     */
    private final Queue<DownloadTask> pendingDownloads = new LinkedList<>();
    /**
     * Keyed by prireVoId. Its size is what limits how many tasks run at once.
     */
    private final Map<String, DownloadTask> activeDownloads = new HashMap<>();
    /**
     * Holds the last reported percent per PrireVo id. It is set to null once a task ends, so
     * getProgress then returns null, as it does for ids never seen.
     */
    private final Map<String, Integer> lastProgress = new HashMap<>();

    private DownloadListener downloadListener;
    private IdleListener idleListener;

    private final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PrireVoDownloadService getService(){
            return PrireVoDownloadService.this;
        }
    }

    /**
     * Once this many tasks are active, further tasks wait in pendingDownloads until a running one
     * ends.
     */
    private static final int MAX_CONCURRENCY = 10;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it, so running downloads are not
        // resumed.
        return START_NOT_STICKY;
    }

    /**
     * Checks the active map first, then walks the pending queue, and returns null when the id is
     * in neither.
     */
    private DownloadTask findTask(String prireVoId) {
        if (activeDownloads.containsKey(prireVoId)) {
            return activeDownloads.get(prireVoId);
        } else {
            for (DownloadTask task : pendingDownloads) {
                if (task.getPrireVoId().equals(prireVoId)) {
                    return task;
                }
            }
        }
        return null;
    }

    public void startDownload(String prireVoName, String prireVoId, String[] onDownloadedTopics) {
        // A second request for an id that is already active or waiting is ignored, even if it has
        // a different name or different topics.
        if (findTask(prireVoId) != null) {
            return;
        }
        DownloadTask task = new DownloadTask(getApplicationContext(), prireVoName, prireVoId,
                NotificationHandler.getInstance(this).nextNotificationId(), onDownloadedTopics, this);
        this.pendingDownloads.add(task);
        processQueue();
    }

    public Integer getProgress(String prireVoId){
        return lastProgress.containsKey(prireVoId) ? lastProgress.get(prireVoId) : null;
    }

    public boolean hasDownload(String prireVoId) {
        return findTask(prireVoId) != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void processQueue() {
        if (activeDownloads.size() >= MAX_CONCURRENCY) {
            return;
        }

        if (pendingDownloads.isEmpty()) {
            if (activeDownloads.isEmpty()) {
                // idleListener is called before the service stops, while it is still bound and
                // running.
                idleListener.onIdle(this);

                // false keeps the last foreground notification on screen after the service leaves
                // the foreground.
                stopForeground(false);
                stopSelf();
            }
            return;
        }

        DownloadTask task = pendingDownloads.poll();
        activeDownloads.put(task.getPrireVoId(), task);

        Pair<Integer, NotificationCompat.Builder> start = task.start();
        NotificationHandler.getInstance(this).enqueue(this, start.first, start.second, true);

        // Called again each time a task starts, keeping the group notification as the foreground
        // one.
        startForeground(NotificationGroup.DOWNLOADING.notificationId, NotificationHandler.getInstance(this).buildDownloadingNotification(this));
    }

    public void cancelDownload(String prireVoId) {
        DownloadTask task = findTask(prireVoId);
        if (task != null) {
            // An active task ends later through onStopped, once its background work returns. A
            // pending one is also dropped from the queue, so processQueue never starts it.
            task.cancel(false);
            pendingDownloads.remove(task);
        }
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setIdleListener(IdleListener idleListener) {
        this.idleListener = idleListener;
    }

    public boolean hasActiveDownloads() {
        // True while any task is running or still waiting.
        return !activeDownloads.isEmpty() || !pendingDownloads.isEmpty();
    }

    @Override
    public void onProgress(int notificationId, NotificationCompat.Builder notification, String prireVoId, int progress) {
        NotificationHandler.getInstance(this).enqueue(this, notificationId, notification, true);
        downloadListener.onProgress(prireVoId, progress);
        // Recorded after the listener has been told, so getProgress returns the newest percent
        // once this call returns.
        lastProgress.put(prireVoId, progress);
    }

    @Override
    public void onFinished(int id, String prireVoId, NotificationCompat.Builder notification, ServerHelper.RequestErrorResult error) {
        // A null builder removes the task's notification; otherwise the result notification is
        // posted.
        if (notification == null) {
            NotificationHandler.getInstance(this).cancel(id);
        } else {
            NotificationHandler.getInstance(this).enqueue(this, id, notification, false);
        }

        if (error == null) {
            downloadListener.onSuccess(prireVoId);
        } else {
            downloadListener.onFailure(prireVoId, error);
        }

        // Frees this task's slot, so the processQueue call can start the next waiting task or stop
        // the service.
        activeDownloads.remove(prireVoId);
        lastProgress.put(prireVoId, null);
        processQueue();
    }

    @Override
    public void onStopped(int id, String prireVoId) {
        NotificationHandler.getInstance(this).cancel(id);

        // A stop is reported as a failure with a null error, which tells it apart from real
        // failures that carry an error value.
        downloadListener.onFailure(prireVoId, null);

        activeDownloads.remove(prireVoId);
        lastProgress.put(prireVoId, null);
        processQueue();
    }
}
