/*
 * Loads textures for a GL renderer in two phases: a background thread decodes each queued loader,
 * then hands it over to the GL thread. The GL thread uploads it when it calls tryFinishLoad and
 * then wakes the loader for the next task. Requests enter through load, which asks the cache first
 * and queues a priority download only for keys that are neither cached nor already queued. The
 * load thread is created lazily by enqueue and started on the first tryFinishLoad; it ends itself
 * when its queue runs dry and is replaced on the next enqueue. suspend marks everything cached and
 * every frame buffer, and release then drops the marked textures that no load has asked for since
 * and releases the marked buffers.
 */
package se.prirevo.engine.gfx.texture;

import android.opengl.GLES20;

import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.prirevo.engine.gfx.FrameBuffer;
import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.utils.PrireVoLog;

public class TextureManager
{
    /**
     * Static, so one GL query serves every manager; it is 0 until initMaxTextureSize runs, and
     * each decode receives the current value.
     */
    private static int maxTextureSize;
    /**
     * Guards initMaxTextureSize so the GL query runs once; shutdown clears it so the next init
     * queries again.
     */
    private       boolean                           initialized;

    private final TextureCache root = new TextureCache();
    private Map<TextureKey, Set<TextureCallback>> listeners;
    /**
     * Keys cached at the last suspend; load takes a key out when it is requested again, and
     * release drops whatever is left from the cache. Null before the first suspend and after
     * release.
     */
    private Set<TextureKey> pendingTextures;

    /**
     * Null until the first enqueue, and set back to null once tryFinishLoad finds the thread
     * stopped.
     */
    private TextureLoadThread loadThread;

    /**
     * Width and height copied in by setViewport; registered frame buffers are sized from it.
     */
    private int[] viewport;
    private Set<FrameBuffer> frameBuffers;
    /**
     * Frame buffers set aside by suspend and released by release.
     */
    private List<FrameBuffer> pendingFrameBuffers;

    public TextureManager()
    {
        initialized = false;
        viewport = new int[] { 0, 0 };
        frameBuffers = new HashSet<>();
        pendingFrameBuffers = new ArrayList<>();
        listeners = new HashMap<>();
    }

    /**
     * After an upload, a SampledFileTexture for the same key is queued at normal priority, behind
     * any priority downloads. Listeners are told only when isNew is false.
     */
    private final UploadListener loadListener = new UploadListener()
    {
        @Override
        public void onUploaded(final TextureKey key, boolean isNew)
        {
            enqueue(new SampledFileTexture(key, null), false);
            if (!isNew)
            {
                notifyListeners(key);
            }
        }
    };

    /**
     * Decodes loaders one at a time off the GL thread. Two monitors are in play: the thread object
     * itself guards queue, queued and stopped, while lock is the one run waits on after a decode,
     * and startOrNotify and cancel notify it.
     */
    private class TextureLoadThread extends Thread
    {
        private final Object lock = new Object();

        private final Deque<TextureLoader> queue = new LinkedList<>();
        /**
         * Holds each key from enqueue until its upload finishes or its decode fails, so isQueued
         * answers without scanning the deque; a key stays here while its decoded texture waits for
         * the GL thread.
         */
        private final Set<TextureKey> queued = new HashSet<>();
        /**
         * Set by poll when the queue is empty or by cancel; a stopped thread is never restarted,
         * and the manager's enqueue builds a new one instead.
         */
        private boolean stopped = false;
        private boolean started = false;

        /**
         * The decoded loader waiting for its upload; run sets it, and startOrNotify or cancel
         * clears it.
         */
        private TextureLoader currentTask;

        /**
         * Called from shutdown: the task waiting for upload is recycled instead of loaded, and the
         * cleared queue makes the next poll return null.
         */
        synchronized void cancel()
        {
            stopped = true;
            if (currentTask != null)
            {
                currentTask.recycle();
                currentTask = null;
            }
            queue.clear();
            queued.clear();
            // Wakes a run() that waits for an upload, so it sees stopped and ends.
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }

        /**
         * Runs on the GL thread from tryFinishLoad. A decoded task is uploaded into root here, its
         * key is freed, and the loader is woken to decode the next one; on the very first call the
         * thread is started instead. Returns true only when the thread has stopped with nothing
         * left to upload, which tells the caller to drop it.
         */
        synchronized boolean startOrNotify()
        {
            synchronized (lock)
            {
                if (currentTask != null)
                {
                    currentTask.load(root);
                    queued.remove(currentTask.key);
                    currentTask = null;
                }
                else if (stopped)
                {
                    return true;
                }

                if (started)
                {
                    lock.notifyAll();
                }
                else
                {
                    start();
                    started = true;
                }
                return false;
            }
        }

        /**
         * An empty queue stops the thread, so run ends instead of waiting for more work.
         */
        synchronized TextureLoader poll()
        {
            TextureLoader task = queue.poll();
            if (task == null)
            {
                stopped = true;
            }
            return task;
        }

        /**
         * True when the next task is a priority download, since those are added at the front.
         */
        boolean hasPendingBitmap()
        {
            return queue != null && !queue.isEmpty() && queue.peekFirst() instanceof DownloadedTexture;
        }

        synchronized boolean isStopped()
        {
            return stopped;
        }

        @Override
        public void run()
        {
            TextureLoader task = poll();
            // poll sets stopped whenever it returns null, so task is non-null each time this check
            // passes.
            while (!stopped)
            {
                boolean decoded = task.decode(maxTextureSize);
                // cancel may have run during the decode; the result is then thrown away.
                if (stopped)
                {
                    task.recycle();
                    return;
                }
                else if (decoded)
                {
                    // Wait until the GL thread has uploaded the decoded texture.
                    synchronized (this.lock)
                    {
                        currentTask = task;

                        try
                        {
                            this.lock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            PrireVoLog.error("Failed to lock texture load thread");
                        }
                    }
                }
                else
                {
                    // A failed decode frees its key, so load and reloadTextures can ask again.
                    synchronized (this)
                    {
                        queued.remove(task.key);
                    }
                }

                task = poll();
            }
        }

        /**
         * Priority tasks go to the front, so a later priority request is decoded before earlier
         * ones still waiting.
         */
        synchronized void enqueue(TextureLoader task, boolean hasPriority)
        {
            queued.add(task.key);
            if (hasPriority)
            {
                queue.addFirst(task);
            }
            else
            {
                queue.add(task);
            }
        }

        synchronized boolean isQueued(TextureKey key)
        {
            return queued.contains(key);
        }
    }

    /**
     * A set left empty is removed, so the map never keeps a key without callbacks.
     */
    public synchronized void removeListener(TextureKey key, TextureCallback callback)
    {
        Set<TextureCallback> set = listeners.get(key);
        if (set != null)
        {
            set.remove(callback);
            if (set.isEmpty())
            {
                listeners.remove(key);
            }
        }
    }

    /**
     * Drops from the cache every key captured by suspend that no load has asked for since, then
     * releases all frame buffers set aside by suspend. suspend must have run first, since
     * pendingTextures is read here.
     */
    public synchronized void release()
    {
        root.remove(pendingTextures);
        pendingTextures.clear();
        pendingTextures = null;
        for (FrameBuffer buffer : pendingFrameBuffers)
        {
            buffer.release();
        }
        pendingFrameBuffers.clear();
    }

    /**
     * Stops the loader and empties the cache; clearing initialized makes the next
     * initMaxTextureSize query GL again.
     */
    public synchronized void shutdown()
    {
        initialized = false;
        if (loadThread != null)
        {
            loadThread.cancel();
            loadThread = null;
        }

        root.clear();
    }

    /**
     * Snapshots the cached keys and moves the live frame buffers aside, so setViewport no longer
     * resizes them and release can free them.
     */
    public synchronized void suspend()
    {
        pendingTextures = new HashSet<>(root.keys());
        pendingFrameBuffers.addAll(frameBuffers);
        frameBuffers.clear();
    }

    public synchronized void addListener(TextureKey key, TextureCallback callback)
    {
        Set<TextureCallback> set = listeners.get(key);
        if (set == null)
        {
            set = new HashSet<>();
            listeners.put(key, set);
        }
        set.add(callback);
    }

    /**
     * Queues a priority download again for each cached key that needs sanitizing, is usable and is
     * not already queued; for these keys loadTexture skips its file check.
     */
    public synchronized void reloadTextures()
    {
        for (TextureKey key : root.keys())
        {
            if (!key.needsSanitizing() || (loadThread != null && loadThread.isQueued(key)) || !key.isUsable())
            {
                continue;
            }

            loadTexture(key);
        }
    }

    /**
     * Each callback receives the texture the cache now holds for key.
     */
    private synchronized void notifyListeners(TextureKey key)
    {
        Set<TextureCallback> callbacks = listeners.get(key);
        if (callbacks == null)
        {
            return;
        }

        for (TextureCallback callback : callbacks)
        {
            callback.onTextureLoaded(key, root.getTexture(key));
        }
    }

    /**
     * Logs instead of queuing when the path is null, or when a key that needs no sanitizing names
     * no existing file. Otherwise the download goes to the front of the queue with loadListener
     * attached.
     */
    private void loadTexture(final TextureKey key)
    {
        if (key.getKey() == null)
        {
            PrireVoLog.error("Texture null path.");
            return;
        }

        if (!key.needsSanitizing() && !new File(key.getKey()).exists())
        {
            PrireVoLog.error("Texture " + key.getKey() + " doesn't exists.");
            return;
        }

        enqueue(new DownloadedTexture(key, loadListener), true);
    }

    /**
     * Must run on a thread with a current GL context, since it queries the driver.
     */
    public void initMaxTextureSize()
    {
        if (initialized)
        {
            return;
        }

        int[] data = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, data, 0);
        // A reported size of 0 is treated as no limit.
        maxTextureSize = data[0] == 0 ? Integer.MAX_VALUE : data[0];
        initialized = true;
    }

    /**
     * Only as many entries as this.viewport holds (two) are copied from the argument. Frame
     * buffers are reallocated only when both width and height are positive, so a 0 by 0 viewport
     * leaves them as they were.
     */
    public synchronized void setViewport(final int[] viewport)
    {
        System.arraycopy(viewport, 0, this.viewport, 0, this.viewport.length);
        if (this.viewport[0] > 0 && this.viewport[1] > 0)
        {
            for (FrameBuffer buffer : frameBuffers)
            {
                buffer.allocate(this.viewport[0], this.viewport[1]);
            }
        }
    }

    public synchronized void addFrameBuffer(FrameBuffer buffer)
    {
        frameBuffers.add(buffer);
    }

    /**
     * Called on the GL thread and uploads at most one decoded texture per call. Returns true when
     * no loader exists or it has just been found stopped, and the loader is then dropped.
     * Otherwise a false wait gives false, and a true wait gives true unless a priority download is
     * next; for example, a queue headed by a SampledFileTexture gives true.
     */
    public synchronized boolean tryFinishLoad(boolean wait)
    {
        if (loadThread != null && loadThread.startOrNotify())
        {
            loadThread = null;
            return true;
        }
        return loadThread == null || (wait && !loadThread.hasPendingBitmap());
    }

    /**
     * A requested key is taken out of the suspend snapshot so release keeps it. A download is
     * queued only when root.request returns false and the key is not already queued, so repeated
     * requests for one key share one load.
     */
    public synchronized void load(TextureKey key, RenderCallback callback)
    {
        if (pendingTextures != null)
        {
            pendingTextures.remove(key);
        }

        if (!root.request(key, callback) && (loadThread == null || !loadThread.isQueued(key)))
        {
            loadTexture(key);
        }
    }

    /**
     * A missing or stopped thread is replaced by a fresh one that has not started yet; it starts
     * on the next tryFinishLoad.
     */
    private synchronized void enqueue(TextureLoader task, boolean hasPriority)
    {
        if (loadThread == null || loadThread.isStopped())
        {
            loadThread = new TextureLoadThread();
        }
        loadThread.enqueue(task, hasPriority);
    }
}
