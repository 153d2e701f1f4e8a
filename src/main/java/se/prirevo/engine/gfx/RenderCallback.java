/*
 * Callback interface for resources that become ready some time after they were requested.
 */
package se.prirevo.engine.gfx;

/**
 * Told when an asynchronously prepared resource is ready; data is the key it was requested with,
 * or null.
 */
public interface RenderCallback {
    void onReady(Renderable target, Object data);
}
