/*
 * Volume whose shouldCenter hook always returns false; RibbonVolume builds on it.
 */
package se.prirevo.engine.gfx.geometry.volume;

public class OpenVolume<T extends Vertex> extends Volume<T> {
    public OpenVolume() {
    }

    @Override
    protected boolean shouldCenter() {
        return false;
    }
}
