/*
 * Immutable holder of vertex and index arrays plus the float count for each attribute location;
 * the only factory builds a full-screen quad.
 */
package se.prirevo.engine.gfx.geometry;

/**
 * Interleaved mesh data for a {@link MeshBuffer}: attribute location i takes getComponentCounts()[i]
 * floats of each vertex.
 */
public class Primitive {
    /**
     * Five floats per vertex: x, y and z in clip space, then u and v. The corners run
     * counter-clockwise from the bottom-left, where uv (0, 0) meets clip (-1, -1).
     */
    private static final float[] QUAD_VERTICES = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            1f, 1f, 0f, 1f, 1f,
            -1f, 1f, 0f, 0f, 1f};
    /**
     * Two triangles, 0-1-2 and 0-2-3, that together cover the quad.
     */
    private static final short[] QUAD_INDICES = {0, 1, 2, 0, 2, 3};
    private static final int[] QUAD_COUNTS = {3, 2};

    private final float[] vertices;
    private final short[] indices;
    private final int[] componentCounts;

    private Primitive(float[] vertices, short[] indices, int[] componentCounts) {
        this.vertices = vertices;
        this.indices = indices;
        this.componentCounts = componentCounts;
    }

    /**
     * The full-screen quad in clip space (position, then uv). Each call is a primitive of its own:
     * the PendingLoader keeps one mesh buffer per primitive, released with its user.
     */
    public static Primitive createQuad() {
        // The static arrays are passed without copying, so every quad shares them, and writing
        // into an array returned by a getter changes all quads.
        return new Primitive(QUAD_VERTICES, QUAD_INDICES, QUAD_COUNTS);
    }

    public float[] getVertices() {
        return vertices;
    }

    public short[] getIndices() {
        return indices;
    }

    public int[] getComponentCounts() {
        return componentCounts;
    }
}
