/*
 * Callback through which attribute changes reach whatever caches buffers built from those
 * attributes.
 */
package se.prirevo.engine.gfx.geometry;

import se.prirevo.engine.gfx.geometry.attribute.AttributeType;

/**
 * Told which attributes of a node changed, so the receiver can mark the derived buffers dirty.
 */
public interface InvalidationListener {
    /**
     * Receives only the changed types, so buffers built from other attributes can stay as they
     * are.
     */
    void onInvalidateAttributes(AttributeType... types);

    /**
     * Signals that everything, including the vertex count, must be rebuilt.
     */
    void onInvalidateAll();
}
