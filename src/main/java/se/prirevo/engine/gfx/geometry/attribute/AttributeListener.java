/*
 * Callback for an attribute's published output, tagged with the attribute's type.
 */
package se.prirevo.engine.gfx.geometry.attribute;

public interface AttributeListener<T> {
    void onChanged(AttributeType type, T newValue);
}
