/*
 * Holds a color as four float attributes and mirrors them in an rgba array that is clamped to 0..1
 * on every change. Listeners registered with addListener are told the type after a color component
 * changes and after the base class has handled it. Other attribute types update nothing here and
 * notify no one.
 */
package se.prirevo.engine.gfx.geometry;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;

public class ColorAttributeSet extends AttributeSet {
    /**
     * Indices 0 to 3 hold red, green, blue and alpha; getRgba returns this array itself, so
     * callers see later updates.
     */
    private final float[] rgba = new float[4];
    private final List<AttributeListener> listeners = new ArrayList<>();

    public ColorAttributeSet() {
        this(1f, 1f, 1f, 1f);
    }

    public void addListener(AttributeListener listener) {
        this.listeners.add(listener);
    }

    public float[] getRgba() {
        return this.rgba;
    }

    /**
     * A null component becomes 0 for red, green and blue and 1 for alpha; values stored here are
     * not clamped, since clamping happens only on change.
     */
    public ColorAttributeSet(Float r, Float g, Float b, Float a) {
        this.rgba[0] = r == null ? 0.0F : r;
        this.putFloat(new FloatAttribute(AttributeType.COLOR_R, this.rgba[0]));
        this.rgba[1] = g == null ? 0.0F : g;
        this.putFloat(new FloatAttribute(AttributeType.COLOR_G, this.rgba[1]));
        this.rgba[2] = b == null ? 0.0F : b;
        this.putFloat(new FloatAttribute(AttributeType.COLOR_B, this.rgba[2]));
        this.rgba[3] = a == null ? 1.0F : a;
        this.putFloat(new FloatAttribute(AttributeType.ALPHA, this.rgba[3]));
    }

    @Override
    public void onFloatChanged(AttributeType type, Float newValue) {
        boolean handled = true;
        switch (type) {
            case COLOR_R: {
                this.setComponent(0, newValue);
                break;
            }
            case COLOR_G: {
                this.setComponent(1, newValue);
                break;
            }
            case COLOR_B: {
                this.setComponent(2, newValue);
                break;
            }
            case ALPHA: {
                this.setComponent(3, newValue);
                break;
            }
            default: {
                handled = false;
            }
        }
        super.onFloatChanged(type, newValue);
        if (handled) {
            for (AttributeListener listener : this.listeners) {
                listener.onChanged(type);
            }
        }
    }

    private void setComponent(int component, float value) {
        if (component >= 0 && component < 4) {
            // Setting COLOR_R to 1.4 stores 1.0, and -0.2 stores 0.
            this.rgba[component] = Math.min(Math.max(value, 0.0F), 1.0F);
        }
    }
}
