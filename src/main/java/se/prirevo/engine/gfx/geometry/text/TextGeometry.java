/*
 * Lays out a string as glyphs of one fixed FontData. The superclass drives the layout and asks
 * this class for each glyph's offset, size and pair kerning, all read from the font. A change to
 * the VALUE string attribute turns the text into a character queue and hands it to layout. clone
 * rebuilds a node with the same font and settings, then copies the volume and attributes onto it.
 */
package se.prirevo.engine.gfx.geometry.text;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.gfx.geometry.GeometryNode;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.StringAttribute;
import se.prirevo.engine.gfx.geometry.volume.AlignType;
import se.prirevo.engine.utils.Vector2f;

/**
 * A TextGeometry is a geometry node where the node's value attribute defines which glyphs
 * should be rendered. The font of a TextGeometry instance is fixed, so a new instance must
 * be created to use another font.
 */
@SuppressWarnings("WeakerAccess")
public class TextGeometry extends se.prirevo.engine.gfx.geometry.TextGeometry {
    private final FontData font;

    public TextGeometry(Context context, String name, FontData font, String value, Float letterSpacing, Float lineSpacing, AlignType alignType, TextAlignType align) {
        // A null letterSpacing counts as 0 and the font's own spacing is added, e.g. letterSpacing
        // 1 with font spacing 2 passes 3 to the superclass.
        super(context, name, (letterSpacing == null ? 0.0F : letterSpacing) + font.getSpacing(), lineSpacing, alignType, align);
        this.font = font;
        // A null value is stored as an empty VALUE string.
        String string = value != null ? value : "";
        this.putString(new StringAttribute(AttributeType.VALUE, string));
    }

    @Override
    public void onStringChanged(final AttributeType type, final String value) {
        switch (type) {
            case VALUE:
                // Only VALUE changes lay the text out again; every type still reaches the
                // superclass afterwards.
                this.setText(value);
                break;
            default:
                break;
        }

        super.onStringChanged(type, value);
    }

    @Override
    protected Vector2f getGlyphBounds(char character) {
        return this.font.getOffset(character);
    }

    @Override
    public GeometryNode clone() {
        // The constructor adds the font's spacing, which letterSpacing already holds.
        GeometryNode copy = new TextGeometry(this.context, this.name, this.font, "", this.letterSpacing - this.font.getSpacing(), this.lineSpacing, this.alignType, this.align);
        // The clone receives the volume returned by copy() instead of sharing this node's volume.
        copy.setVolume(this.volume.copy());
        this.copyTo(copy);
        if (this.attributeSet != null) {
            ColorAttributeSet attributeSet = new ColorAttributeSet();
            this.attributeSet.copyTo(attributeSet);
            copy.setAttributeSet(attributeSet);
        }

        return copy;
    }

    private void setText(String text) {
        // Characters are queued in string order, so layout consumes them first to last.
        Queue<Character> characters = new LinkedList<>();

        for (char character : text.toCharArray()) {
            characters.add(character);
        }

        layout(characters);
    }

    @Override
    protected Vector2f getGlyphMetrics(char character) {
        return this.font.getSize(character);
    }

    @Override
    protected float getKerning(char current, char next) {
        return this.font.getKerning(current, next);
    }
}
