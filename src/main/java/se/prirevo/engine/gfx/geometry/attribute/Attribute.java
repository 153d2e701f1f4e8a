/*
 * Holds a typed value with a staged pending copy and a published output that may be of a different
 * type. apply stages a change to the pending value by SET, ADD or MULTIPLY, so changes accumulate
 * until commit. commit makes the pending value current and calls onValueChanged, where subclasses
 * derive the output and publish it to every listener. The constructor also calls onValueChanged
 * with a null previous value, before any subclass fields are set.
 */
package se.prirevo.engine.gfx.geometry.attribute;

import java.util.HashSet;
import java.util.Set;

import se.prirevo.engine.gfx.geometry.attribute.transform.Mode;

public abstract class Attribute<T, S> {

    /**
     * A set, so adding the same listener twice notifies it once, and the order of notification is
     * not defined.
     */
    private final Set<AttributeListener<S>> listeners = new HashSet<>();
    public final AttributeType type;
    T currentValue;
    T pendingValue;
    private S output;

    public Attribute(AttributeType type, T value) {
        this.type = type;
        currentValue = value;
        pendingValue = currentValue;
        onValueChanged(null, currentValue);
    }

    public void addListener(AttributeListener<S> listener) {
        listeners.add(listener);
    }

    public void removeListener(AttributeListener callback) {
        listeners.remove(callback);
    }

    public S getOutput() {
        return output;
    }

    protected void publish(S newValue) {
        output = newValue;
        for (AttributeListener<S> listener : listeners) {
            listener.onChanged(type, output);
        }
    }

    public Attribute<T, S> apply(T value, Mode mode) {
        switch (mode) {
            case SET:
                setPending(value);
                break;
            case ADD:
                add(value);
                break;
            case MULTIPLY:
                multiply(value);
                break;
        }
        return this;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    protected void setPending(T val) {
        pendingValue = val;
    }

    /**
     * Subclasses that allow ADD or MULTIPLY override these; otherwise apply throws for those
     * modes.
     */
    protected void add(T value) {
        throw new RuntimeException("'Add' Not supported by " + getClass().getName());
    }

    protected void multiply(T value) {
        throw new RuntimeException("'Multiply' Not supported by " + getClass().getName());
    }

    // Makes the pending value current and notifies subclasses if it changed.
    public final void commit() {
        if (pendingValue != null && pendingValue.equals(currentValue)) {
            return;
        }
        T fromValue = currentValue;
        currentValue = pendingValue;
        onValueChanged(fromValue, currentValue);
    }

    protected abstract void onValueChanged(T prevValue, T newValue);

}
