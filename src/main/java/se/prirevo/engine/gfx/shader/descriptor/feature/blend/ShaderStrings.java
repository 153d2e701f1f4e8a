/*
 * Holds string constants used when building blend shader code.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature.blend;

/**
 * GLSL pieces shared by the blend features.
 */
public final class ShaderStrings {
    /**
     * Joins a blend expression to the terms before it by multiplication.
     */
    public static final String PREFIX = " * ";

    /**
     * Private, so the class is never instantiated.
     */
    private ShaderStrings() {
    }
}
