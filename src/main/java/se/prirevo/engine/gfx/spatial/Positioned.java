package se.prirevo.engine.gfx.spatial;

/**
 * A scene element with a position that shaders read, such as a light.
 */
public interface Positioned {
    /**
     * The position in view space; the first three values are x, y and z.
     */
    float[] getPosition();

    /**
     * The color; the first three values are red, green and blue.
     */
    float[] getColor();
}
