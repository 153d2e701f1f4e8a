/*
 * A value source's binding for one sample name, which on each apply writes its sample to a store.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

/**
 * One requested name of a value source; each update writes its sample into the store.
 */
public abstract class ValueBinding {
    public final String attributeName;

    public ValueBinding(String attributeName) {
        this.attributeName = attributeName;
    }

    public abstract void apply(SampleStore sampleStore);

    /**
     * Stores the raw value with its normalized form, value over max.
     */
    protected void publish(SampleStore store, double value, double max) {
        // Example: value 30 with max 60 stores 30 and 0.5 under the binding's name.
        store.addSample(attributeName, value, value / max);
    }
}
