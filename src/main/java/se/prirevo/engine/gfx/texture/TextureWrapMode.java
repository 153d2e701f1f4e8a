package se.prirevo.engine.gfx.texture;

import android.opengl.GLES20;

/**
 * Maps the wrap names used in configuration to GL texture wrap constants.
 */
public enum  TextureWrapMode {
    CLAMP("clamp", GLES20.GL_CLAMP_TO_EDGE),
    REPEAT("repeat", GLES20.GL_REPEAT),
    MIRROR("mirror", GLES20.GL_MIRRORED_REPEAT);

    public final String wrapName;
    public final int glValue;

    TextureWrapMode(String wrapName, int glValue) {
        this.wrapName = wrapName;
        this.glValue = glValue;
    }

    /**
     * An unknown or null name falls back to CLAMP instead of failing.
     */
    public static TextureWrapMode fromName(String name) {
        for (TextureWrapMode value : TextureWrapMode.values()) {
            if (value.wrapName.equals(name)) {
                return value;
            }
        }
        return CLAMP;
    }
}
