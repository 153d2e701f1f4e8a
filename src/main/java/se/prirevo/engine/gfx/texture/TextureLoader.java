package se.prirevo.engine.gfx.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;

/**
 * Base class for loading a texture in two steps: decode fills the bitmap and records the image
 * size, and load uploads it through uploadToGl into a texture id. uploadToGl recycles the bitmap
 * after uploading, so each decode can feed only one upload. recycle releases a bitmap that was
 * decoded but never uploaded.
 */
public abstract class TextureLoader {

    public final TextureKey key;
    private final UploadListener listener;
    /**
     * The full dimensions from the bounds-only decode, which can be larger than the sampled
     * bitmap.
     */
    protected Size size;

    protected Bitmap bitmap;

    TextureLoader(TextureKey key, UploadListener listener) {
        this.key = key;
        this.listener = listener;
    }

    public abstract boolean decode(int maxSize);

    public abstract void load(TextureCache cache);

    public void recycle() {
        // The isRecycled check lets this run safely after uploadToGl has already recycled the
        // bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    protected void notifyListener(TextureCache cache, boolean isNew) {
        if (listener != null) {
            listener.onUploaded(key, isNew);
        }
    }

    protected void uploadToGl(int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Linear filtering is used for both minification and magnification, and no mipmaps are
        // generated.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Set texture wrapping
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, key.getWrapMode().glValue);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, key.getWrapMode().glValue);

        // Needs a decoded bitmap and the GL context current on the calling thread.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        bitmap.recycle();
    }

    /**
     * Doubles from start until the larger side divided by the sample size fits within maxSize. For
     * example, 4000x3000 with maxSize 1024 and start 1 gives 4000, then 2000, then 1000, so the
     * result is 4.
     */
    protected int computeSampleSize(int maxSize, int start) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int inSampleSize = start;
        // Only the bounds are read here, and no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(key.getKey(), options);
        size = new Size(options.outWidth, options.outHeight);
        int biggestSize = Math.max(size.getWidth(), size.getHeight());
        while ((biggestSize / inSampleSize) > maxSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
