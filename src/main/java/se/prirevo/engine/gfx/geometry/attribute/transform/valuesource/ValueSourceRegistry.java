/*
 * The manager's binding calls as a custom source sees them.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

/**
 * What a custom source sees of the manager: it binds and releases the sources it reads.
 */
public interface ValueSourceRegistry {
    /**
     * @param dependency true when another source reads the sample, which then is published at once
     */
    void obtain(ValueSourceRequest request, boolean dependency);

    /**
     * Undoes one obtain for the same key and name.
     */
    void release(ValueSourceRequest request);
}
