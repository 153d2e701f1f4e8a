/*
 * A mutable 2D float vector; divide and multiply return new vectors and leave this one unchanged.
 */
package se.prirevo.engine.utils;

public class Vector2f {
    public float x;
    public float y;

    /**
     * Sets both components to x; for example new Vector2f(2) is 2, 2.
     */
    public Vector2f(float x) {
        this(x, x);
    }

    public Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2f(Vector2f other) {
        this(other.x, other.y);
    }

    public Vector2f divide(float divisor) {
        return new Vector2f(x / divisor, y / divisor);
    }

    public Vector2f multiply(float factor) {
        return new Vector2f(x * factor, y * factor);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vector2f)) {
            return false;
        }
        Vector2f other = (Vector2f) obj;
        return other.x == x && other.y == y;
    }

    @Override
    public int hashCode() {
        // The hash uses the float bit patterns of x and y.
        return Float.floatToIntBits(x) * 37 + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        // Prints as "x, y", for example 1.0, 2.0.
        return x + ", " + y;
    }
}
