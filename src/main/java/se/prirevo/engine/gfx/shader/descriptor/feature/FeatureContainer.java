/*
 * Accepts child features while a feature tree is built; FeatureGroup implements it.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

public interface FeatureContainer {
    void add(Feature feature);
}
