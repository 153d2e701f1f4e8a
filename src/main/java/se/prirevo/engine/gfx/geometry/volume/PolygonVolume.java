/*
 * Counts the outline vertices added since the last commit and turns them into a triangle fan when
 * committed.
 */
package se.prirevo.engine.gfx.geometry.volume;

/**
 * A convex polygon given by its outline; commit fans it into triangles from the first vertex.
 */
public class PolygonVolume<T extends Vertex> extends OpenVolume<T> {
    private int outlineCount = 0;

    @Override
    public void addVertices(T... vertices) {
        super.addVertices(vertices);
        outlineCount += vertices.length;
    }

    @Override
    public void commit() {
        int first = getVertexCount();
        // Example: five outline vertices give three triangles, nine indices; fewer than three give
        // none.
        short[] fan = new short[Math.max(0, outlineCount - 2) * 3];
        for (int i = 1, n = 0; i + 1 < outlineCount; i++) {
            fan[n++] = (short) first;
            fan[n++] = (short) (first + i);
            fan[n++] = (short) (first + i + 1);
        }
        // Reset so the next outline is counted from zero.
        outlineCount = 0;
        addIndices(fan);
        super.commit();
    }
}
