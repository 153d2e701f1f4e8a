package se.prirevo.engine.gfx.texture;

import se.prirevo.engine.gfx.Renderable;

/**
 * Immutable handle that pairs a GL texture name with the pixel width and height recorded for it.
 */
public class GlTexture implements Renderable {

    public final int textureId;
    public final int width;
    public final int height;

    public GlTexture(int textureId, int width, int height) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
    }
}
