package se.prirevo.engine.gfx.shader.descriptor.feature;

public enum GradientType {
    /**
     * Gradient direction is from left to right.
     */
    HORIZONTAL("horizontal"),

    /**
     * Gradient direction is from top to bottom.
     */
    VERTICAL("vertical");

    /**
     * Lowercase name matched by fromName.
     */
    public final String name;

    GradientType(String name) {
        this.name = name;
    }

    /**
     * Unknown or null names fall back to HORIZONTAL, which GradientFeature also uses as its
     * default branch.
     */
    public static GradientType fromName(String name) {
        for (GradientType gradientType : GradientType.values()) {
            if (gradientType.name.equals(name)) {
                return gradientType;
            }
        }
        return GradientType.HORIZONTAL;
    }
}
