/*
 * A mutable 3D float vector. Each arithmetic method returns a new vector and leaves this one and
 * its argument unchanged. multiply works component by component, while dot returns the scalar sum
 * of the products.
 */
package se.prirevo.engine.utils;

public class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f(float x) {
        this(x, x, x);
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3f(Vector3f other) {
        this(other.x, other.y, other.z);
    }

    public Vector3f divide(float divisor) {
        return new Vector3f(x / divisor, y / divisor, z / divisor);
    }

    public Vector3f add(Vector3f other) {
        return new Vector3f(x + other.x, y + other.y, z + other.z);
    }

    public Vector3f scale(float scalar) {
        return new Vector3f(x * scalar, y * scalar, z * scalar);
    }

    public float lengthSquared() {
        return Math.abs(x * x + y * y + z * z);
    }

    public float length() {
        float lengthSquared = lengthSquared();
        // A zero-length vector returns 0 without calling sqrt.
        if (lengthSquared == 0) {
            return lengthSquared;
        }
        return (float) Math.sqrt(lengthSquared);
    }

    /**
     * Divides by the length; for example (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8).
     */
    public Vector3f normalize() {
        if (lengthSquared() == 0) {
            // A zero vector has no direction, so this throws instead of dividing 0 by 0 into NaN.
            throw new IllegalStateException("Cannot normalize Vector3f of size 0.");
        }
        return divide(length());
    }

    public float dot(Vector3f other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vector3f multiply(Vector3f other) {
        return new Vector3f(x * other.x, y * other.y, z * other.z);
    }


    public Vector3f subtract(Vector3f other) {
        return new Vector3f(x - other.x, y - other.y, z - other.z);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vector3f)) {
            return false;
        }
        Vector3f other = (Vector3f) obj;
        return other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        // Different weights per component make the hash depend on order, so (1, 2, 3) and (3, 2,
        // 1) usually hash differently.
        return Float.floatToIntBits(x) * 71 + Float.floatToIntBits(y) * 37 + Float.floatToIntBits(z);
    }

    @Override
    public String toString() {
        return x + ", " + y + ", " + z;
    }
}
