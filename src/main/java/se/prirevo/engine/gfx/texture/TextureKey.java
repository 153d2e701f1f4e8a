/*
 * Identifies a texture by directory, file name and wrap mode, and builds the local path where its
 * image file lives. For HTTP URL names the path uses the URL with all slashes removed, so the
 * whole URL becomes one file name inside the directory. An optional TimeRounding drives a
 * countdown that, once the key has been marked expired, keeps it unusable until the time has
 * passed. equals and hashCode cover the file name, the path and the wrap mode, so the same file
 * with different wrap modes gives separate cache entries.
 */
package se.prirevo.engine.gfx.texture;

import android.os.SystemClock;

import se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom.TimeRounding;
import se.prirevo.engine.utils.UrlUtils;

import java.util.Objects;

public class TextureKey {

    private final String directory;
    private final String fileName;
    private final String key;
    private final TextureWrapMode wrapMode;
    private final TimeRounding expiryProvider;

    /**
     * lastTickMillis and timeLeftMillis are set only when an expiry provider is present, and they
     * use uptime so that changes to the wall clock do not affect the countdown.
     */
    private long lastTickMillis;
    private long timeLeftMillis;
    private boolean expired = false;

    public TextureKey(String directory, String fileName, TextureWrapMode wrapMode, TimeRounding expiryProvider) {
        this.directory = directory;
        this.fileName = fileName;
        // needsSanitizing reads fileName, so fileName must be assigned before this line.
        this.key = directory + "/" + (needsSanitizing() ? sanitize(fileName) : fileName);
        this.wrapMode = wrapMode;
        this.expiryProvider = expiryProvider;

        if (this.expiryProvider != null) {
            lastTickMillis = SystemClock.uptimeMillis();
            // The provider's result for the current wall-clock time is treated as a count of
            // milliseconds left.
            timeLeftMillis = this.expiryProvider.adjust(System.currentTimeMillis());
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getKey() {
        return key;
    }

    public TextureWrapMode getWrapMode() {
        return wrapMode;
    }

    public boolean needsSanitizing() {
        return UrlUtils.isHttpUrl(fileName);
    }

    public void markExpired() {
        expired = true;
    }

    // True until the first mark, afterwards only once the remaining time has run out
    public boolean isUsable() {
        if (!expired) {
            return true;
        }
        if (expiryProvider == null) {
            return false;
        }
        // Time is counted from the last check or from construction, so time that passed before
        // markExpired also counts toward the countdown.
        long now = SystemClock.uptimeMillis();
        long dt = now - lastTickMillis;
        timeLeftMillis -= dt;
        lastTickMillis = now;
        // For example, with 60000 ms left and 20000 ms passed since the last check, 40000 ms
        // remain and the key stays unusable.
        if (timeLeftMillis > 0) {
            return false;
        }
        // Once the time has run out, the key clears its expired flag and starts a new countdown,
        // so the next markExpired waits the new amount.
        expired = false;
        timeLeftMillis = expiryProvider.adjust(System.currentTimeMillis());
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TextureKey)) {
            return false;
        }
        TextureKey other = (TextureKey) obj;
        return other.getFileName().equals(fileName) && other.getKey().equals(key) && other.getWrapMode() == wrapMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(directory, fileName, key, wrapMode.ordinal());
    }

    private static String sanitize(String str) {
        return str.replaceAll("/", "");
    }
}
