package se.prirevo.engine.gfx.texture;

/**
 * Told after a loader uploads a key's bitmap, with isNew true only when a new texture id was
 * generated.
 */
public interface UploadListener {
    void onUploaded(TextureKey key, boolean isNew);
}
