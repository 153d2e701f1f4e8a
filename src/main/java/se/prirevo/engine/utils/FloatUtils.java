/*
 * Compares floats within a tolerance of 0.0001. inRange widens both bounds by it, so
 * inRange(-0.00005f, 0, 1) is true.
 */
package se.prirevo.engine.utils;

public class FloatUtils {
    public static final float EPSILON = 0.0001f;

    public static boolean approxEquals(float f1, float f2) {
        return Math.abs(f1 - f2) <= EPSILON;
    }

    public static boolean inRange(float value, float min, float max) {
        return value + EPSILON >= min && value - EPSILON <= max;
    }
}
