/*
 * A line node whose ribbon volume takes its width from the THICKNESS attribute and supplies the
 * per-vertex normals and widths that LineBatch uploads.
 */
package se.prirevo.engine.gfx.geometry;

import android.content.Context;

import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.volume.AlignType;
import se.prirevo.engine.gfx.geometry.volume.RibbonVolume;

public class LineNode extends GeometryNode<RibbonVolume> {

    private RibbonVolume latestVolume;

    public LineNode(Context context, String name, AlignType alignType, float thickness) {
        super(context, name, alignType);

        putFloat(new FloatAttribute(AttributeType.THICKNESS, thickness));
    }

    /**
     * Generates a buffer of each vertex associated with normal components.
     */
    public float[] getNormals() {
        return volume.getNormals();
    }

    public float[] getThicknesses() {
        return volume.getWidths();
    }

    @Override
    public synchronized void setVolume(RibbonVolume v) {
        // Keeps the newest volume even when the base class defers it, so thickness edits still
        // reach it; its width is set from THICKNESS before super may swap it in.
        latestVolume = v;
        latestVolume.setWidth(getFloat(AttributeType.THICKNESS).getOutput());
        super.setVolume(v);
    }

    @Override
    public void onFloatChanged(AttributeType type, Float value) {
        switch (type) {
            case THICKNESS:
                // Needs setVolume to have run first, or latestVolume is still null.
                latestVolume.setWidth(value);
                break;
        }
        // Every type, THICKNESS included, is passed on; the base switch has no THICKNESS case.
        super.onFloatChanged(type, value);
    }
}
