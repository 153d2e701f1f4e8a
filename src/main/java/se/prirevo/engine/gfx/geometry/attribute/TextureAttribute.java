/*
 * Turns a texture key into a loaded GL texture through a texture manager. Each committed key is
 * registered with the manager and loaded. A texture arriving through onReady or onTextureLoaded is
 * published only if its key is still the current one, so results for an earlier key are dropped.
 */
package se.prirevo.engine.gfx.geometry.attribute;

import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.texture.GlTexture;
import se.prirevo.engine.gfx.texture.TextureCallback;
import se.prirevo.engine.gfx.texture.TextureKey;
import se.prirevo.engine.gfx.texture.TextureManager;

public class TextureAttribute extends Attribute<TextureKey, GlTexture> implements RenderCallback, TextureCallback {

    private TextureManager binder;

    public TextureAttribute(AttributeType type, TextureKey textureKey) {
        super(type, textureKey);
    }

    @Override
    protected void onValueChanged(TextureKey prevValue, TextureKey currentValue) {
        // The constructor reaches this before any binder is set, so the first key is registered
        // later by setBinder.
        if (binder == null) {
            return;
        }
        if (prevValue != null) {
            binder.removeListener(prevValue, this);
        }
        binder.addListener(currentValue, this);
        binder.load(currentValue, this);
    }

    public void setBinder(TextureManager binder) {
        if (this.binder == binder) {
            return;
        }
        // Switching managers moves the listener from the old manager to the new one; a null key
        // registers with neither.
        if (this.binder != null && currentValue != null) {
            this.binder.removeListener(currentValue, this);
        }
        this.binder = binder;
        if (currentValue != null) {
            binder.addListener(currentValue, this);
            binder.load(currentValue, this);
        }
    }

    @Override
    public synchronized void onReady(Renderable target, Object data) {
        if (currentValue != null && currentValue.equals(data)) {
            publish((GlTexture) target);
        }
    }

    @Override
    public synchronized void onTextureLoaded(TextureKey key, GlTexture glTexture) {
        if (currentValue != null && currentValue.equals(key)) {
            publish(glTexture);
        }
    }
}
