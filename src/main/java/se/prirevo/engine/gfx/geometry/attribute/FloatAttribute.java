/*
 * Publishes the committed float unchanged, and ADD and MULTIPLY work on the staged value, so SET
 * 2, ADD 3, MULTIPLY 4 followed by commit publishes 20.
 */
package se.prirevo.engine.gfx.geometry.attribute;

public class FloatAttribute extends Attribute<Float, Float> {
    public FloatAttribute(AttributeType type, Float value) {
        super(type, value);
    }

    @Override
    protected void multiply(Float factor) {
        pendingValue = pendingValue * factor;
    }

    @Override
    protected void add(Float add) {
        pendingValue = pendingValue + add;
    }

    @Override
    protected void onValueChanged(Float fromValue, Float toValue) {
        publish(toValue);
    }
}
