/*
 * Names each kind of attribute and pairs it with a text label.
 */
package se.prirevo.engine.gfx.geometry.attribute;

public enum AttributeType {

    X("x"),
    Y("y"),
    Z("z"),
    SCALE("scale"),
    SCALE_X("scaleX"),
    SCALE_Y("scaleY"),
    SCALE_Z("scaleZ"),
    ROTATION("rotation"),
    YAW("yaw"),
    PITCH("pitch"),
    ROLL("roll"),
    TEXTURE_X("textureX"),
    TEXTURE_Y("textureY"),
    TEXTURE_1_X("texture1X"),
    TEXTURE_1_Y("texture1Y"),
    TEXTURE_SCALE_X("textureScaleX"),
    TEXTURE_SCALE_Y("textureScaleY"),
    VALUE("value"),
    INDEX("index"),
    MAX_TEXT_WIDTH("maxTextWidth"),
    TEXTURE("texture"),
    TEXTURE1("texture1"),
    COLOR_R("red"),
    COLOR_G("green"),
    COLOR_B("blue"),
    ALPHA("alpha"),
    RELEASE("release"),
    START("start"),
    END("end"),
    THICKNESS("thickness");
    /**
     * Every label differs, so fromLabel maps each one back to a single constant.
     */
    public final String label;

    AttributeType(String label) {
        this.label = label;
    }

    /**
     * Linear search over all constants; an unknown or null label returns null. Matching is case
     * sensitive, so "scalex" does not find SCALE_X.
     */
    public static AttributeType fromLabel(String label) {
        for (AttributeType type : values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return null;
    }
}
