/*
 * Keeps a mesh buffer per primitive, loads new buffers in batches and frees those that go unused.
 * request either answers at once from a buffer whose vertex buffer id is 0 or more, or queues a
 * new buffer. flush loads everything queued, and snapshot followed by release frees each primitive
 * not requested in between.
 */
package se.prirevo.engine.gfx.geometry;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.prirevo.engine.gfx.RenderCallback;

public class PendingLoader {

    private Set<Primitive> pending;
    private Map<Primitive, MeshBuffer> entries = new HashMap<>();
    private List<Pair<Primitive, MeshBuffer>> queue = new ArrayList<>();

    public synchronized void request(Primitive primitive, RenderCallback callback) {
        if (pending != null) {
            // Requesting a primitive removes it from the snapshot, which keeps its buffer alive
            // through the next release.
            pending.remove(primitive);
        }
        MeshBuffer buffer = entries.get(primitive);
        if (buffer != null && buffer.getVertexBufferId() >= 0) {
            callback.onReady(buffer, primitive);
        } else {
            buffer = new MeshBuffer();
            buffer.setCallback(callback);
            entries.put(primitive, buffer);
            queue.add(new Pair<>(primitive, buffer));
        }
    }

    // Marks every known primitive; those not requested again before release() are freed.
    public synchronized void snapshot() {
        pending = new HashSet<>(entries.keySet());
    }

    public synchronized boolean flush() {
        for (Pair<Primitive, MeshBuffer> entry : queue) {
            entry.second.loadMesh(entry.first);
        }
        queue.clear();
        return true;
    }

    /**
     * Must follow snapshot(), since it walks the set that snapshot() created.
     */
    public synchronized void release() {
        for (Primitive primitive : pending) {
            MeshBuffer buffer = entries.get(primitive);
            buffer.release();
            entries.remove(primitive);
        }
        pending = null;
    }
}
