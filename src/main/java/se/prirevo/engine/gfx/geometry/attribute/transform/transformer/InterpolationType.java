package se.prirevo.engine.gfx.geometry.attribute.transform.transformer;

/**
 * InterpolationType defines the way a path will be interpolated between points.
 */
public enum InterpolationType {
    NONE("none"),
    LINEAR("linear");

    public final String value;

    InterpolationType(String value) {
        this.value = value;
    }

    /**
     * Unknown or null names fall back to LINEAR; NONE is returned only for an exact "none" match.
     */
    public static InterpolationType fromValue(String name) {
        for (InterpolationType value : InterpolationType.values()) {
            if (value.value.equals(name)) {
                return value;
            }
        }

        return LINEAR;
    }
}
