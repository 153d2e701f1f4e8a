/*
 * Maps string keys to the four modify modes; fromKey compares keys case-sensitively and throws for
 * any key not listed.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom;

public enum ModifyMode {
    ADD("add"), SET("set"), MULTIPLY("multiply"), NEW("newValue");
    public final String key;

    ModifyMode(String key) {
        this.key = key;
    }

    public static ModifyMode fromKey(String key) {
        for (ModifyMode m : values()) if (m.key.equals(key)) return m;
        throw new IllegalArgumentException("The modifying mode " + key + " is not supported");
    }
}
