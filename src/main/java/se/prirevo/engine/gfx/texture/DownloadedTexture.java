/*
 * Loads a texture whose file name may be an HTTP URL and, when needed, downloads it to the key's
 * local path before decoding. decode reads a downsampled bitmap and the original dimensions, and
 * load then uploads that bitmap into the texture id already cached for the key or into a newly
 * generated one, stores a GlTexture in the cache and tells the listener whether the id was new.
 * decode has to run before load, because load uses the bitmap and the size that decode sets. A
 * downloaded key is marked expired, so later decodes reuse the local file until the key's expiry
 * countdown runs out.
 */
package se.prirevo.engine.gfx.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadedTexture extends TextureLoader {

    DownloadedTexture(TextureKey key, UploadListener listener) {
        super(key, listener);
    }

    private Bitmap decodeSmall(int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // The sample size starts at 8, so it is never below 8: a 4000-pixel-wide image with
        // maxSize 2048 gives 4000/8 = 500, which is already within the limit, so the sample size
        // stays 8.
        options.inSampleSize = computeSampleSize(maxSize, 8);
        return BitmapFactory.decodeFile(key.getKey(), options);
    }


    private Bitmap decodeOrDownload(int maxSize) {
        File file = new File(key.getKey());
        Bitmap result;
        // The file is fetched when it is missing or when the key reports usable. A fresh key
        // reports usable until its first markExpired, and download marks it, so later calls reuse
        // the file until the expiry time has passed.
        if (!file.exists() || key.isUsable()) {
            download(key.getFileName(), key.getKey());
            result = decodeSmall(maxSize);
        } else {
            result = decodeSmall(maxSize);
        }
        return result;
    }

    @Override
    public void load(TextureCache cache) {
        boolean newTexture = false;
        int textureId = cache.getTextureId(key);
        // -1 means the cache has no texture for the key, so a new GL texture name is generated and
        // reported as new.
        if (textureId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            newTexture = true;
        }
        uploadToGl(textureId);
        // The width and height come from the bounds-only decode in computeSampleSize, so they are
        // the file's full dimensions and not the downsampled bitmap's.
        cache.put(key, new GlTexture(textureId, size.getWidth(), size.getHeight()));
        notifyListener(cache, newTexture);
    }

    @Override
    public boolean decode(int maxSize) {
        // Names that are not HTTP URLs are decoded straight from the local path.
        bitmap = key.needsSanitizing() ? decodeOrDownload(maxSize) : decodeSmall(maxSize);
        return bitmap != null;
    }

    private void download(String src, String out) {
        File outputFile = new File(out);
        // Any old copy is deleted first, so a failed fetch does not leave the previous image in
        // place.
        if (outputFile.exists()) {
            outputFile.delete();
            outputFile = new File(out);
        }
        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The connection is wrapped by Firebase Performance Monitoring, which records its
            // network metrics.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(src).openConnection());
            connection.connect();
            inputStream = new BufferedInputStream(connection.getInputStream());
            outputStream = new FileOutputStream(outputFile);

            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            // Runs even when the download fails, which starts the wait before the next download
            // attempt.
            key.markExpired();
        }
    }
}
