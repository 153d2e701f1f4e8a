/*
 * Fills a batch with count copies of one source node at random positions inside a width by height
 * area centered on the origin and divided by scale. Afterwards the source is cleared and dropped,
 * so setSource must be called again before the next scatterInto.
 */
package se.prirevo.engine.gfx.geometry;

import java.util.Random;

import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;

public class Scatterer {

    private final float width;
    private final float height;
    private final int count;

    private GeometryNode source;

    public Scatterer(float width, float height, int count) {
        this.width = width;
        this.height = height;
        this.count = count;
    }

    public void setSource(GeometryNode node) {
        this.source = node;
    }

    public void scatterInto(GeometryBatch batch, float scale) {
        if (source == null) {
            throw new NullPointerException("Clone source is null.");
        }

        Random random = new Random();
        float hWidth = width / 2f;
        float hHeight = height / 2f;

        for (int i = 0; i < count; i++) {
            GeometryNode e = source.clone();
            // nextFloat lies in [0, 1), so with width 10 and scale 2 the X value falls in [-2.5,
            // 2.5).
            e.putFloat(new FloatAttribute(AttributeType.X, (random.nextFloat() * width - hWidth) / scale));
            e.putFloat(new FloatAttribute(AttributeType.Y, (random.nextFloat() * height - hHeight) / scale));
            batch.addOrQueueNode(e);
        }

        source.clear();
        source = null;
    }
}
