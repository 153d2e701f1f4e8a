/*
 * Chooses the GLSL operator that joins a feature's output onto the fragment color, by a text name.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

public enum ApplyMode {
    /**
     * Add feature outputs.
     */
    ADD("add", " + "),

    /**
     * Multiply feature outputs.
     */
    MULTIPLY("multiply", " * ");

    public final String name;
    public final String operator;

    ApplyMode(String name, String operator) {
        this.name = name;
        this.operator = operator;
    }

    /**
     * An unknown or null name falls back to MULTIPLY.
     */
    public static ApplyMode fromName(String name) {
        for (ApplyMode mode : ApplyMode.values()) {
            if (mode.name.equals(name)) {
                return mode;
            }
        }
        return ApplyMode.MULTIPLY;
    }
}
