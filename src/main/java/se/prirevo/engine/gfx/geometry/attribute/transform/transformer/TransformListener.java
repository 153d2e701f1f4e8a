/*
 * Notified by ValueTransformer when it starts, finishes stopping, or its map changes while
 * running.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.transformer;

public interface TransformListener {
    void onDeactivated(ValueTransformer transformer);
    void onActivated(ValueTransformer transformer);
    void onRemoved(ValueTransformer transformer);
}
