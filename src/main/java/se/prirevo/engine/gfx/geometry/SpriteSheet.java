/*
 * Shows one cell of a texture divided into a grid of equal cells. The constructor derives the grid
 * from columns and count, and setBaseScale shrinks the node to the size of one cell. A change to
 * the INDEX float moves the texture window through setIndex to that cell's corner.
 */
package se.prirevo.engine.gfx.geometry;

import android.content.Context;

import se.prirevo.engine.gfx.geometry.attribute.Attribute;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.Mode;
import se.prirevo.engine.gfx.geometry.volume.AlignType;
import se.prirevo.engine.utils.Vector3f;

public class SpriteSheet extends GeometryNode {
    private final int columns;
    private final int count;
    private final float cellWidth;
    private final float cellHeight;
    private final AlignType align;
    private Vector3f scale = new Vector3f(1f);
    private int lastIndex = -1;

    public SpriteSheet(Context context, String name, int columns, int count, Integer index, AlignType align) {
        super(context, name, align);
        this.columns = columns;
        this.count = count;
        this.align = align;
        // Rows are rounded up, so count 10 with 4 columns gives 3 rows and cells 0.25 wide and 1/3
        // high; columns must be positive, because setIndex divides by it.
        int rows = (int) Math.ceil((double) this.count / this.columns);
        this.cellWidth = 1.0F / this.columns;
        this.cellHeight = 1.0F / rows;
        this.putFloat(new FloatAttribute(AttributeType.INDEX, index == null ? 0.0F : index));
        this.putFloat(new FloatAttribute(AttributeType.TEXTURE_SCALE_X, Float.valueOf(this.columns)));
        this.putFloat(new FloatAttribute(AttributeType.TEXTURE_SCALE_Y, Float.valueOf(rows)));
    }

    @Override
    public void onFloatChanged(AttributeType type, Float newValue) {
        // The INDEX case has no break, so it falls into default and the base class handles every
        // change too.
        switch (type) {
            case INDEX: {
                this.setIndex(newValue.intValue());
            }
            default: {
                super.onFloatChanged(type, newValue);
            }
        }
    }

    @Override
    public GeometryNode clone() {
        // The copy starts at the current INDEX output, then receives a copy of the volume, the
        // attributes and a fresh color set filled from this one.
        SpriteSheet spriteSheet = new SpriteSheet(this.context, this.name, this.columns, this.count, this.getFloat(AttributeType.INDEX).getOutput().intValue(), this.align);
        spriteSheet.setVolume(this.volume.copy());
        this.copyTo(spriteSheet);
        if (this.attributeSet != null) {
            ColorAttributeSet colorAttributeSet = new ColorAttributeSet();
            this.attributeSet.copyTo(colorAttributeSet);
            spriteSheet.setAttributeSet(colorAttributeSet);
        }

        return spriteSheet;
    }

    @Override
    public void setBaseScale(Vector3f size) {
        // A size of (200, 90) on a grid of 4 columns and 3 rows becomes (50, 30).
        this.scale = new Vector3f(size);
        this.scale.x *= this.cellWidth;
        this.scale.y *= this.cellHeight;
        super.setBaseScale(this.scale);
    }

    // Moves the texture window to the cell of the given frame index
    private void setIndex(int index) {
        // lastIndex starts at -1, so the first non-negative index always moves the window and
        // repeats of the same index do nothing.
        if (index != this.lastIndex) {
            this.lastIndex = index;
            int row = index / this.columns;
            Attribute textureX = this.getFloat(AttributeType.TEXTURE_X);
            // index - columns * row is the column; with 4 columns, index 6 gives row 1 and column
            // 2, so TEXTURE_X is 0.5, and TEXTURE_Y is 1/3 with 3 rows.
            textureX.apply((index - this.columns * row) * this.cellWidth, Mode.SET);
            textureX.commit();
            Attribute textureY = this.getFloat(AttributeType.TEXTURE_Y);
            textureY.apply(row * this.cellHeight, Mode.SET);
            textureY.commit();
        }
    }
}
