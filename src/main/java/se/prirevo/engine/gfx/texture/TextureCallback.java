package se.prirevo.engine.gfx.texture;

/**
 * Receives a key together with the GlTexture that was loaded for it.
 */
public interface TextureCallback {
    void onTextureLoaded(TextureKey key, GlTexture texture);
}
