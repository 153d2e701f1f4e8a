/*
 * Stores float, string and texture attributes by type and passes their value changes on to hooks
 * that subclasses can override. Each kind has one fixed listener: put moves it from the replaced
 * attribute to the new one, and clear removes it from all attributes. Because copyTo shares
 * instances, one attribute can sit in several sets, and each set reaches it through its own
 * listener.
 */
package se.prirevo.engine.gfx.geometry.attribute;

import java.util.EnumMap;
import java.util.Map;

import se.prirevo.engine.gfx.texture.GlTexture;

/**
 * Holds one attribute per type for each kind. Every change is forwarded to the on*Changed hooks
 * that subclasses override.
 */
public class AttributeSet {
    /**
     * EnumMap rejects a null key, so putting an attribute whose type is null throws. Iteration
     * follows the order in which the enum declares its constants.
     */
    protected final Map<AttributeType, FloatAttribute> floats = new EnumMap<>(AttributeType.class);
    protected final Map<AttributeType, StringAttribute> strings = new EnumMap<>(AttributeType.class);
    protected final Map<AttributeType, TextureAttribute> textures = new EnumMap<>(AttributeType.class);

    public void onFloatChanged(AttributeType type, Float value) {
    }

    public void onStringChanged(AttributeType type, String value) {
    }

    public void onTextureChanged(AttributeType type, GlTexture value) {
    }

    /**
     * These are single fixed instances, so the same object can be removed from an attribute later.
     */
    private final AttributeListener<Float> floatListener = new AttributeListener<Float>() {
        @Override
        public void onChanged(AttributeType type, Float value) {
            onFloatChanged(type, value);
        }
    };
    private final AttributeListener<String> stringListener = new AttributeListener<String>() {
        @Override
        public void onChanged(AttributeType type, String value) {
            onStringChanged(type, value);
        }
    };
    private final AttributeListener<GlTexture> textureListener = new AttributeListener<GlTexture>() {
        @Override
        public void onChanged(AttributeType type, GlTexture value) {
            onTextureChanged(type, value);
        }
    };

    public synchronized void putFloat(FloatAttribute attribute) {
        Attribute old = floats.get(attribute.type);
        // Without this check, re-putting the same attribute would add the listener and then remove
        // it as "old", leaving it unheard.
        if (old == attribute) {
            return;
        }
        // Putting an attribute does not fire the hook for its current value; only later commits
        // do.
        attribute.addListener(floatListener);
        floats.put(attribute.type, attribute);
        if (old != null) {
            // The replaced attribute no longer reaches this set's hooks.
            old.removeListener(floatListener);
        }
    }

    /**
     * Returns null for a type that was never put. The effects here call getOutput on the result
     * directly, so each of them puts every type it reads in its constructor.
     */
    public synchronized FloatAttribute getFloat(AttributeType type) {
        return floats.get(type);
    }

    public synchronized StringAttribute getString(AttributeType type) {
        return strings.get(type);
    }

    public synchronized TextureAttribute getTexture(AttributeType type) {
        return textures.get(type);
    }

    /**
     * The attribute objects themselves are left intact, so another set that shares them through
     * copyTo still hears their changes.
     */
    public synchronized void clear() {
        // Listeners are detached before the maps are emptied, so removed attributes stop calling
        // the hooks.
        for (Attribute attribute : floats.values()) {
            attribute.removeListener(floatListener);
        }
        floats.clear();

        for (Attribute attribute : strings.values()) {
            attribute.removeListener(stringListener);
        }
        strings.clear();

        for (Attribute attribute : textures.values()) {
            attribute.removeListener(textureListener);
        }
        textures.clear();
    }

    public synchronized void putString(StringAttribute attribute) {
        Attribute old = strings.get(attribute.type);
        if (old == attribute) {
            return;
        }
        attribute.addListener(stringListener);
        strings.put(attribute.type, attribute);
        if (old != null) {
            old.removeListener(stringListener);
        }
    }

    public synchronized void putTexture(TextureAttribute attribute) {
        Attribute old = textures.get(attribute.type);
        if (old == attribute) {
            return;
        }
        attribute.addListener(textureListener);
        textures.put(attribute.type, attribute);
        if (old != null) {
            old.removeListener(textureListener);
        }
    }

    /**
     * This shares the same attribute instances rather than copies. Both sets then hear every
     * change.
     */
    public synchronized void copyTo(AttributeSet instance) {
        // Each put replaces the target's attribute of the same type and detaches the target's
        // listener from the old one. Types that the target holds and this set lacks are kept.
        for (FloatAttribute attr : floats.values()) {
            // Example: after a.copyTo(b), a change to the VALUE attribute from a calls both
            // a.onFloatChanged and b.onFloatChanged.
            instance.putFloat(attr);
        }
        for (StringAttribute attr : strings.values()) {
            instance.putString(attr);
        }
        for (TextureAttribute attr : textures.values()) {
            instance.putTexture(attr);
        }
    }
}
