/*
 * Turns a queue of characters into one mesh of glyph quads. layout calls layoutGlyphs, which
 * drains the queue through splitLines into lines separated by "<br>". It places each glyph at a
 * pen position using subclass metrics, letter spacing and kerning, wraps words when MAX_TEXT_WIDTH
 * is positive, and shifts rows for center or right alignment. layout then fills four vertices and
 * one quad's indices per glyph and builds a Volume carrying the node's position, scale, rotation
 * and texture Y attributes.
 */
package se.prirevo.engine.gfx.geometry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.prirevo.engine.gfx.geometry.attribute.Attribute;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.Mode;
import se.prirevo.engine.gfx.geometry.text.TextAlignType;
import se.prirevo.engine.gfx.geometry.volume.AlignType;
import se.prirevo.engine.gfx.geometry.volume.Quad;
import se.prirevo.engine.gfx.geometry.volume.Vertex;
import se.prirevo.engine.gfx.geometry.volume.Volume;
import se.prirevo.engine.utils.Vector2f;
import se.prirevo.engine.utils.Vector3f;

public abstract class TextGeometry extends GeometryNode {
    protected float letterSpacing;
    protected float lineSpacing;
    protected TextAlignType align;
    private Vector3f scale = new Vector3f(1f);

    /**
     * Null spacings become 0, and MAX_TEXT_WIDTH starts at 0, which turns wrapping off.
     */
    public TextGeometry(Context context, String name, Float letterSpacing, Float lineSpacing, AlignType align, TextAlignType textAlign) {
        super(context, name, align);
        this.letterSpacing = letterSpacing == null ? 0f : letterSpacing;
        this.lineSpacing = lineSpacing == null ? 0f : lineSpacing;
        this.align = textAlign;
        putFloat(new FloatAttribute(AttributeType.MAX_TEXT_WIDTH, 0f));
    }

    /**
     * One visual row: its width up to its last non-space glyph and the inclusive range of its
     * glyphs in the full glyph list.
     */
    protected class LineInfo {
        float width;
        int start;
        int end;
    }

    /**
     * A placed glyph: its character, its pen position and the metrics that size its quad.
     */
    protected class Glyph {
        Character character;
        float x;
        float y;
        Vector2f metrics;
    }

    protected abstract float getKerning(char left, char right);

    // Drains the queue and splits its text at "<br>" markers
    private List<String> splitLines(Queue<Character> characters) {
        List<String> lines = new ArrayList<>();

        int count = characters.size();
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append(characters.poll());
        }
        int idx;
        // Each step resumes after the four characters of the marker; "ab<br>cd" gives "ab" and
        // "cd", a leading marker gives an empty first line, and a trailing one adds no empty line.
        for (int index = 0; index < count; index = idx + 4) {
            idx = builder.indexOf("<br>", index);
            if (idx == -1) {
                idx = count;
            }
            lines.add(builder.substring(index, idx));
        }
        return lines;
    }

    protected abstract Vector2f getGlyphMetrics(char character);

    protected abstract Vector2f getGlyphBounds(char character);

    @Override
    public void setBaseScale(Vector3f size) {
        // Kept so layout can hand the latest size to the new Volume; before any call it is the
        // Vector3f(1f) set at construction.
        scale = size;
        super.setBaseScale(size);
    }

    protected void layout(Queue<Character> characters) {
        List<Glyph> glyphs = layoutGlyphs(characters);

        final int count = glyphs.size();

        Vertex[] vertices = new Vertex[count * 4];
        // Indices are shorts, so vertex numbers stay in range only up to 32767, about 8192 glyphs
        // at four vertices each.
        short[] indices = new short[Quad.INDICES.length * count];

        int vertexOffset = 0;
        int indexOffset = 0;
        for (int i = 0; i < count; i++) {
            Glyph g = glyphs.get(i);
            // The vertex array holds four vertices per glyph, so each quad from
            // Quad.createVertices must supply four.
            fillQuad(vertices, vertexOffset, indices, indexOffset, g.x, g.y, g.metrics, getGlyphBounds(g.character));
            vertexOffset += 4;
            indexOffset += Quad.INDICES.length;
        }

        Volume volume = new Volume();
        volume.setListener(this);
        volume.addVertices(vertices);
        volume.addIndices(indices);
        volume.commit();
        volume.setBaseScale(scale);
        volume.setOffsetX(floats.get(AttributeType.X).getOutput());
        volume.setOffsetY(floats.get(AttributeType.Y).getOutput());
        volume.setOffsetZ(floats.get(AttributeType.Z).getOutput());
        volume.setScaleX(floats.get(AttributeType.SCALE_X).getOutput());
        volume.setScaleY(floats.get(AttributeType.SCALE_Y).getOutput());
        volume.setScaleZ(floats.get(AttributeType.SCALE_Z).getOutput());
        volume.setRotation(floats.get(AttributeType.ROTATION).getOutput());
        volume.setUvScaleY(floats.get(AttributeType.TEXTURE_SCALE_Y).getOutput());
        volume.setUvOffsetY(floats.get(AttributeType.TEXTURE_Y).getOutput());
        setVolume(volume);
    }

    protected List<Glyph> layoutGlyphs(Queue<Character> characters) {
        List<String> list = splitLines(characters);

        final int count = characters.size();
        List<Glyph> glyphs = new ArrayList<>(count);
        // A positive maximum width turns wrapping on; at 0 every line stays on one row however
        // long it is.
        float maxWidth = floats.get(AttributeType.MAX_TEXT_WIDTH).getOutput();
        boolean enableWrap = maxWidth > 0f;
        float lineHeight = getGlyphMetrics('A').y;
        float textWidth = 0f;

        List<LineInfo> infoList = new ArrayList<>();
        float y = 0;
        for (String line : list) {
            int length = line.length();
            Glyph[] currentLine = new Glyph[length];

            int lineOffset = glyphs.size();
            int lineStart = 0;
            // lastSpace is the position in the line of the first character after the latest space,
            // the start of the current word; lineStart is where the current visual row begins.
            int lastSpace = 0;

            LineInfo lineInfo = new LineInfo();
            lineInfo.start = lineOffset;
            lineInfo.end = lineOffset;

            Character last = null;
            float x = 0;
            for (int index = 0; index < length; index++) {
                char c = line.charAt(index);

                if (last != null) {
                    // A space followed by a non-space marks a word start; a non-space followed by
                    // a space records the row's last glyph and its width at the pen before the
                    // space.
                    if (last == ' ') {
                        lastSpace = index;
                    } else if (c == ' ') {
                        lineInfo.end = (index - 1) + lineOffset;
                        lineInfo.width = x;
                    }
                }

                // Wrap at the last space: the word begun there moves to a new line
                if (enableWrap && x >= maxWidth && c != ' ' && lastSpace > lineStart) {
                    y += lineSpacing + lineHeight;
                    // When the current character continues that word, the word's glyphs so far
                    // move to the new row with the first at x 0, and the pen resumes after the
                    // last moved glyph; when it starts the word, the new row simply begins at 0.
                    if (index > lastSpace) {
                        float offset = currentLine[lastSpace].x;
                        for (int i = lastSpace; i < index; i++) {
                            currentLine[i].x -= offset;
                            currentLine[i].y = y;
                        }
                        // Recomputes the pen as the main loop does: glyph x plus letter spacing
                        // plus its width, less the kerning with the glyph before it if that glyph
                        // is in the word.
                        x = currentLine[index - 1].x + letterSpacing + currentLine[index - 1].metrics.x;
                        if (index - 2 >= lastSpace) {
                            x -= getKerning(currentLine[index - 2].character, currentLine[index - 1].character);
                        }
                        lineStart = lastSpace;
                    } else {
                        x = 0f;
                        lineStart = index;
                    }
                    if (lineInfo.width > textWidth) {
                        textWidth = lineInfo.width;
                    }
                    infoList.add(lineInfo);
                    lineInfo = new LineInfo();
                    lineInfo.start = lineStart + lineOffset;
                }
                Glyph glyph = new Glyph();
                glyph.character = c;
                glyph.metrics = getGlyphMetrics(c);
                glyph.x = x;
                glyph.y = y;
                currentLine[index] = glyph;
                glyphs.add(glyph);
                // The pen advances by letter spacing plus glyph width, less the kerning of the
                // pair just placed.
                x += letterSpacing + glyph.metrics.x;
                if (last != null) {
                    x -= getKerning(last, c);
                }
                last = c;
            }

            // A row ending in a non-space takes the pen after its last glyph as its width; a line
            // with no characters adds no row but still advances y, so consecutive markers leave
            // blank space.
            if (last != null && last != ' ') {
                lineInfo.width = x;
                lineInfo.end = glyphs.size() - 1;
                if (x > textWidth) {
                    textWidth = x;
                }
                infoList.add(lineInfo);
            } else if (last != null) {
                // A trailing space: the width and end were taken at the space.
                textWidth = Math.max(textWidth, lineInfo.width);
                infoList.add(lineInfo);
            }
            y += lineSpacing + lineHeight;
        }

        // Each row shifts within the widest row; with textWidth 100 and a row 60 wide, CENTER adds
        // 20 and RIGHT adds 40 to its glyphs, and other values leave x as laid out.
        switch (align) {
            case CENTER:
                for (LineInfo lineInfo : infoList) {
                    float offset = (textWidth - lineInfo.width) / 2f;
                    for (int index = lineInfo.start; index <= lineInfo.end; index++) {
                        glyphs.get(index).x += offset;
                    }
                }
                break;
            case RIGHT:
                for (LineInfo lineInfo : infoList) {
                    float offset = textWidth - lineInfo.width;
                    for (int index = lineInfo.start; index <= lineInfo.end; index++) {
                        glyphs.get(index).x += offset;
                    }
                }
                break;
        }

        return glyphs;
    }

    private void fillQuad(Vertex[] vertices, int vertexOffset, short[] indices, int indexOffset, float x, float y, Vector2f scale, Vector2f offset) {
        // Offsets the quad's shared indices so they point at this glyph's four vertices.
        for (short index : Quad.INDICES) {
            indices[indexOffset++] = (short) (index + vertexOffset);
        }
        Vertex[] quad = Quad.createVertices();
        // Position is the unit quad vertex scaled by the glyph metrics and moved to the pen;
        // texture coordinates are scaled by the same metrics and moved by the glyph bounds.
        for (Vertex vertex : quad) {
            Attribute vX = vertex.getFloat(AttributeType.X);
            vX.apply(scale.x, Mode.MULTIPLY);
            vX.apply(x, Mode.ADD);
            vX.commit();
            Attribute vY = vertex.getFloat(AttributeType.Y);
            vY.apply(scale.y, Mode.MULTIPLY);
            vY.apply(y, Mode.ADD);
            vY.commit();
            Attribute tX = vertex.getFloat(AttributeType.TEXTURE_X);
            tX.apply(scale.x, Mode.MULTIPLY);
            tX.apply(offset.x, Mode.ADD);
            tX.commit();
            Attribute tY = vertex.getFloat(AttributeType.TEXTURE_Y);
            tY.apply(scale.y, Mode.MULTIPLY);
            tY.apply(offset.y, Mode.ADD);
            tY.commit();

            vertices[vertexOffset++] = vertex;
        }
    }

}
