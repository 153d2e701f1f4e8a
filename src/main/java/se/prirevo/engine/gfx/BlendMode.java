/*
 * Maps blend-mode names to OpenGL blend factor pairs and sets them through glBlendFunc. Both modes
 * take the source color at full weight (GL_ONE) because colors are premultiplied, and they differ
 * only in how much of the destination is kept.
 */
package se.prirevo.engine.gfx;

import android.opengl.GLES20;

/**
 * Blend functions for premultiplied colors.
 */
public enum BlendMode {
    ALPHA("alpha", GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA),
    ADDITIVE("additive", GLES20.GL_ONE, GLES20.GL_ONE);

    private final String label;
    private final int source;
    private final int destination;

    BlendMode(String label, int source, int destination) {
        this.label = label;
        this.source = source;
        this.destination = destination;
    }

    /**
     * Returns null for a null or unknown name.
     */
    public static BlendMode fromName(String name) {
        for (BlendMode mode : values()) {
            // A null name never matches, so the loop runs to the end and null is returned.
            if (mode.label.equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * A null mode applies the default.
     */
    public static void apply(BlendMode mode) {
        if (mode == null) {
            mode = ALPHA;
        }
        GLES20.glBlendFunc(mode.source, mode.destination);
    }

    public static void applyDefault() {
        apply(ALPHA);
    }
}
