/*
 * Publishes the committed text as is; ADD appends to the staged text, so "ab" plus "c" commits as
 * "abc", and MULTIPLY still throws.
 */
package se.prirevo.engine.gfx.geometry.attribute;

public class StringAttribute extends Attribute<String, String> {
    public StringAttribute(AttributeType type, String value) {
        super(type, value);
    }

    @Override
    protected void onValueChanged(String prevValue, String newValue) {
        publish(newValue);
    }

    @Override
    protected void add(String suffix) {
        pendingValue = pendingValue + suffix;
    }

}
