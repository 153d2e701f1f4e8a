/*
 * Callbacks a Volume uses to ask for its alignment and to report changes.
 */
package se.prirevo.engine.gfx.geometry.volume;

public interface VolumeListener
{
    AlignType getAlignment();
    void onUvChanged();
    void onGeometryChanged();
}
