/*
 * Named anchor points of a bounding box, each with the string form used to look it up.
 */
package se.prirevo.engine.gfx.geometry.volume;

/**
 * The point of a volume's bounding box that is placed at its offset.
 */
public enum AlignType {
    CENTER("center"),
    LEFT("left"),
    RIGHT("right"),
    TOP("top"),
    BOTTOM("bottom"),
    TOP_LEFT("topLeft"),
    TOP_RIGHT("topRight"),
    BOTTOM_LEFT("bottomLeft"),
    BOTTOM_RIGHT("bottomRight");

    public final String value;

    AlignType(String value) {
        this.value = value;
    }

    /**
     * Falls back to {@link #CENTER}.
     */
    public static AlignType fromValue(String value) {
        // Exact, case-sensitive match on the string form; an unknown or null value gives CENTER.
        for (AlignType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return CENTER;
    }
}
