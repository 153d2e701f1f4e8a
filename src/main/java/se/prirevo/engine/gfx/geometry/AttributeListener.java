/*
 * Receives the type of an attribute after ColorAttributeSet updates it.
 */
package se.prirevo.engine.gfx.geometry;

import se.prirevo.engine.gfx.geometry.attribute.AttributeType;

public interface AttributeListener {
    void onChanged(AttributeType type);
}
