package se.prirevo.engine.gfx.geometry;

/**
 * Interleaved mesh data for a {@link MeshBuffer}: attribute location i takes getComponentCounts()[i]
 * floats of each vertex.
 */
public class Primitive {
    private static final Primitive QUAD = new Primitive(
            new float[]{
                    -1f, -1f, 0f, 0f, 0f,
                    1f, -1f, 0f, 1f, 0f,
                    1f, 1f, 0f, 1f, 1f,
                    -1f, 1f, 0f, 0f, 1f},
            new short[]{0, 1, 2, 0, 2, 3},
            new int[]{3, 2});

    private final float[] vertices;
    private final short[] indices;
    private final int[] componentCounts;

    private Primitive(float[] vertices, short[] indices, int[] componentCounts) {
        this.vertices = vertices;
        this.indices = indices;
        this.componentCounts = componentCounts;
    }

    /**
     * The full-screen quad in clip space (position, then uv); one shared instance, so its mesh is
     * uploaded once.
     */
    public static Primitive createQuad() {
        return QUAD;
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
