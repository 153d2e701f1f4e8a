/*
 * Maps texture keys to uploaded GlTextures and queues callbacks for keys that have not been loaded
 * yet. request answers at once when the texture exists and otherwise queues the callback. put
 * stores a texture and drains that key's queue, passing the key as the extra argument. remove and
 * clear delete the GL textures and drop the queued callbacks without calling them. Every method is
 * synchronized on the cache, so callbacks run while the lock is held, and the GL delete calls need
 * a current GL context on the calling thread.
 */
package se.prirevo.engine.gfx.texture;

import android.opengl.GLES20;

import se.prirevo.engine.gfx.RenderCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class TextureCache {

    private final Map<TextureKey, GlTexture> textures = new HashMap<>();
    private final Map<TextureKey, Queue<RenderCallback>> pendingCallbacks = new HashMap<>();

    public synchronized void clear() {
        pendingCallbacks.clear();
        int[] textureIds = new int[textures.size()];
        int index = 0;
        for (GlTexture texture : textures.values()) {
            textureIds[index++] = texture.textureId;
        }
        // The ids are collected first so that all of them are deleted in one GL call. With an
        // empty cache the call is given a count of zero.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        textures.clear();
    }

    public synchronized Set<TextureKey> keys() {
        // HashMap.keySet returns a view backed by the map, so later puts and removes show through
        // it.
        return textures.keySet();
    }

    synchronized GlTexture getTexture(TextureKey key) {
        return textures.get(key);
    }

    public synchronized void put(TextureKey key, GlTexture texture) {
        // A second put for the same key replaces the stored texture without deleting the old GL
        // name.
        textures.put(key, texture);
        Queue<RenderCallback> callbacks = pendingCallbacks.get(key);
        if (callbacks != null) {
            RenderCallback callback;
            // The queue is emptied in the order the callbacks were added, and it stays in the map
            // for later requests.
            while ((callback = callbacks.poll()) != null) {
                callback.onReady(texture, key);
            }
        }
    }

    public synchronized void remove(Set<TextureKey> keys) {
        List<Integer> ids = new ArrayList<>();
        for (TextureKey key : keys) {
            GlTexture texture = textures.remove(key);
            // Callbacks still waiting for a removed key are dropped without being called.
            pendingCallbacks.remove(key);
            // Keys that were not in the cache add nothing to the delete list.
            if (texture != null) {
                ids.add(texture.textureId);
            }
        }
        int[] textureIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            textureIds[i] = ids.get(i);
        }
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    /**
     * Returns true when the callback has already been called with a cached texture, and false when
     * it has been queued.
     */
    public synchronized boolean request(TextureKey key, RenderCallback callback) {
        GlTexture texture = textures.get(key);
        if (texture != null) {
            callback.onReady(texture, key);
            return true;
        }
        Queue<RenderCallback> callbacks = pendingCallbacks.get(key);
        if (callbacks == null) {
            // The same callback can be queued more than once, and each entry is called separately.
            pendingCallbacks.put(key, callbacks = new LinkedList<>());
        }
        callbacks.add(callback);
        return false;
    }

    synchronized int getTextureId(TextureKey key) {
        GlTexture texture = textures.get(key);
        return texture == null ? -1 : texture.textureId;
    }
}
