package se.prirevo.engine.gfx.texture;

import android.graphics.BitmapFactory;

/**
 * Decodes a local image file with a sample size that starts at 1, and only refreshes a texture
 * that is already in the cache. load re-uploads the bitmap into the cached id and does nothing at
 * all if the key has no cached texture. It never puts a new GlTexture into the cache, so the
 * stored dimensions stay as they were, and the listener is always told the texture is not new.
 */
public class SampledFileTexture extends TextureLoader {

    SampledFileTexture(TextureKey key, UploadListener listener) {
        super(key, listener);
    }

    @Override
    public void load(TextureCache cache) {
        int textureId = cache.getTextureId(key);
        // Without a cached id the bitmap is not uploaded, and the listener is not called.
        if (textureId == -1) {
            return;
        }
        uploadToGl(textureId);
        notifyListener(cache, false);
    }

    @Override
    public boolean decode(int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Starting at 1 keeps the full resolution when the image already fits, for example 800
        // pixels with maxSize 1024.
        options.inSampleSize = computeSampleSize(maxSize, 1);
        bitmap = BitmapFactory.decodeFile(key.getKey(), options);
        return bitmap != null;
    }
}
