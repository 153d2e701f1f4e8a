/*
 * Every download request goes through the single instance. `download` hands the job to the bound
 * service, or queues it and starts and binds the service; `onServiceConnected` then drains the
 * queue. Progress, success and failure from the service go first to each global
 * `DownloadListener`, then to the callbacks kept for that key. Those callbacks are dropped once
 * the key succeeds or fails. Binding state lives in `service` and `bound`. `releaseService` clears
 * both when the service reports idle, or when a connection brings no running work.
 */
package se.prirevo.app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.prirevo.app.download.DownloadListener;
import se.prirevo.app.download.DownloadStatusListener;
import se.prirevo.app.download.IdleListener;
import se.prirevo.app.download.PrireVoDownloadService;
import se.prirevo.app.network.ServerHelper;

/**
 * Process-wide link to PrireVoDownloadService. It queues downloads until the service is bound,
 * passes service events to global listeners and per-key callbacks, and unbinds when the service
 * goes idle.
 */
public class DownloadManager implements DownloadListener, IdleListener {
    /**
     * Non-null only between `onServiceConnected` and a release or disconnect; while null, new jobs
     * are queued.
     */
    private PrireVoDownloadService service;
    /**
     * Result of the last `bindService` call; `unbindService` is called only while this is true.
     */
    private boolean bound;
    /**
     * Jobs made while unbound, kept in arrival order until the connection drains them.
     */
    private final Queue<QueuedDownload> pendingDownloads = new LinkedList<>();
    private final Set<DownloadListener> listeners = Collections.synchronizedSet(new HashSet<DownloadListener>());
    /**
     * Per-key callback sets. A set is removed when its key succeeds or fails, or when its last
     * callback is removed.
     */
    private final ConcurrentHashMap<String, Set<DownloadStatusListener>> callbacks = new ConcurrentHashMap<>();

    private static DownloadManager instance;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadManager.this.service = ((PrireVoDownloadService.LocalBinder) service).getService();
            DownloadManager.this.service.setDownloadListener(DownloadManager.this);
            DownloadManager.this.service.setIdleListener(DownloadManager.this);
            QueuedDownload pendingDownload;
            // Queued jobs start in the order they were added.
            while ((pendingDownload = pendingDownloads.poll()) != null) {
                DownloadManager.this.service.startDownload(pendingDownload.source, pendingDownload.key, pendingDownload.files);
            }

            // If nothing is running after draining, for example after `bind` was called with an
            // empty queue, the service is released at once.
            if (!DownloadManager.this.service.hasActiveDownloads()) {
                releaseService(DownloadManager.this.service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection clears the handle, so later downloads queue and bind again.
            DownloadManager.this.service = null;
            bound = false;
        }
    };
    private boolean isQueued(String key) {
        for(QueuedDownload download : pendingDownloads) {
            if (download.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }

        return instance;
    }

    public Integer getProgress(String key) {
        // With no service the answer is null rather than a number.
        return service != null ? service.getProgress(key) : null;
    }

    public boolean isDownloading(String key) {
        // A key counts as downloading if the bound service has it or it waits in the queue.
        return service != null && service.hasDownload(key) ||
                isQueued(key);
    }

    private void releaseService(Context receiver) {
        // Unbinds through the application context, the same context `startAndBind` binds with; the
        // state is reset whether or not an unbind happened.
        Context context = receiver.getApplicationContext();
        if (bound) {
            context.unbindService(serviceConnection);
        }
        bound = false;
        service = null;
    }

    public void bind(Context receiver) {
        // Binds without starting the service.
        startAndBind(receiver, true);
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void addCallback(String key, DownloadStatusListener callback) {
        // The set for a key is made on first use; adding the same callback twice keeps one copy.
        Set<DownloadStatusListener> callbacks = this.callbacks.get(key);
        if (callbacks == null) {
            callbacks = new HashSet<>();
            this.callbacks.put(key, callbacks);
        }
        callbacks.add(callback);
    }

    public void removeCallback(String key, DownloadStatusListener callback) {
        Set<DownloadStatusListener> callbacks = this.callbacks.get(key);
        if (callbacks == null) {
            return;
        }
        callbacks.remove(callback);
        // Empty sets are dropped, so the map only holds keys that still have callbacks.
        if (callbacks.isEmpty()) {
            this.callbacks.remove(key);
        }
    }

    public void cancel(String key) {
        Logger.log(key);
        // Cancels in the service if bound, then removes the first queued job with that key.
        if (service != null) {
            service.cancelDownload(key);
        }
        // The queue holds QueuedDownload entries, so they are matched by key
        Iterator<QueuedDownload> iterator = pendingDownloads.iterator();
        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next().key, key)) {
                iterator.remove();
                break;
            }
        }

    }

    public void download(Context receiver, String source, String key, String[] files, DownloadStatusListener callback) {
        Logger.log("download: " + source + " - " + key);
        // The callback is registered before the job starts or is queued, so it is in place for the
        // first update.
        if (callback != null) {
            addCallback(key, callback);
        }

        if (service != null) {
            service.startDownload(source, key, files);
        } else {
            // Download job has been queued up until we have a binding.
            pendingDownloads.add(new QueuedDownload(key, source, files));
            // Starts the service as well as binding it, unlike `bind`.
            startAndBind(receiver, false);
        }
    }

    @Override
    public void onProgress(String key, int progress) {
        Logger.log("download progress " + key + " - " + progress);

        // Global listeners are told first, then the callbacks for this key.
        for (DownloadListener listener : listeners) {
            listener.onProgress(key, progress);
        }
        Set<DownloadStatusListener> callbacks = this.callbacks.get(key);
        if (callbacks != null) {
            for (DownloadStatusListener listener : callbacks) {
                listener.onProgress(progress);
            }
        }
    }

    @Override
    public void onSuccess(String key) {
        Logger.log(key);
        for (DownloadListener listener : listeners) {
            listener.onSuccess(key);
        }

        Set<DownloadStatusListener> callbacks = this.callbacks.get(key);
        if (callbacks != null) {
            for (DownloadStatusListener listener : callbacks) {
                listener.onComplete();
            }
            // Callbacks are one-shot per key: after completion they are cleared and removed, so a
            // new download of the same key needs new callbacks.
            callbacks.clear();
            this.callbacks.remove(key);
        }
    }

    @Override
    public void onFailure(String key, ServerHelper.RequestErrorResult result) {
        Logger.log(key);
        for (DownloadListener listener : listeners) {
            listener.onFailure(key, result);
        }

        Set<DownloadStatusListener> callbacks = this.callbacks.get(key);
        if (callbacks != null) {
            for (DownloadStatusListener listener : callbacks) {
                listener.onDownloadFailed(result);
            }
            callbacks.clear();
            this.callbacks.remove(key);
        }
    }

    @Override
    public void onIdle(Context receiver) {
        // The service reports idle with a context, which is used to unbind.
        releaseService(receiver);
    }

    private void startAndBind(Context receiver, boolean bindOnly) {
        // Already bound with a live service, so there is nothing to do.
        if (bound && service != null) {
            return;
        }

        // The application context keeps the binding from being tied to one activity's lifetime.
        Context context = receiver.getApplicationContext();

        Intent intent = new Intent(context, PrireVoDownloadService.class);
        if (!bindOnly) {
            receiver.startService(intent);
        }
        // True when the system accepted the bind; the service object itself arrives later in
        // `onServiceConnected`.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A download waiting for the service, holding the key, source and file list as given to
     * `download`.
     */
    private class QueuedDownload {
        public final String key;
        public final String[] files;
        public final String source;

        QueuedDownload(String key, String source, String[] files) {
            this.key = key;
            this.source = source;
            this.files = files;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal by key alone, either to another `QueuedDownload` or to a plain `String` key.
            if (obj instanceof QueuedDownload) {
                return ((QueuedDownload)obj).key.equals(this.key);
            } else if (obj instanceof String) {
                return this.key.equals(obj);
            }

            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, source, files);
        }
    }
}
