package se.prirevo.engine.gfx.geometry.text;

/**
 * Horizontal alignment of text.
 * <p>
 * Note: this is not the same as the AlignType enum used for volumes.
 */
public enum TextAlignType {
    CENTER("center"),
    LEFT("left"),
    RIGHT("right");

    public final String value;

    private TextAlignType(String value) {
        this.value = value;
    }

    /**
     * Look up an alignment by its value, falling back to {@link #CENTER}.
     */
    public static TextAlignType fromValue(String value) {
        for (TextAlignType type : values()) {
            if (type.value.equals(value))
                return type;
        }

        return CENTER;
    }
}
