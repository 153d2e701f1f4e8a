/*
 * Immutable bundle of the shader, texture and mesh managers plus the layout's unit size.
 * EffectNode, for example, registers its frame buffer with the texture manager and then passes the
 * whole context to each chain's prepare.
 */
package se.prirevo.engine.gfx;

import se.prirevo.engine.gfx.geometry.PendingLoader;
import se.prirevo.engine.gfx.shader.ShaderManager;
import se.prirevo.engine.gfx.texture.TextureManager;

/**
 * The GPU managers of one loaded wallpaper, handed to every node once per load.
 */
public class RenderContext {
    public final ShaderManager shaders;
    public final TextureManager texture;
    public final PendingLoader mesh;
    /**
     * The layout height, used as the size of one texture unit.
     */
    public final float unitSize;

    public RenderContext(ShaderManager shaders, TextureManager texture, PendingLoader mesh, float unitSize) {
        this.shaders = shaders;
        this.texture = texture;
        this.mesh = mesh;
        this.unitSize = unitSize;
    }
}
