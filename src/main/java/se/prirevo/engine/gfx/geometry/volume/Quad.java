/*
 * Unit square volume with corners (0,0), (0,1), (1,1) and (1,0), and texture coordinates equal to
 * x and y.
 */
package se.prirevo.engine.gfx.geometry.volume;

public class Quad extends Volume<Vertex> {
    /**
     * Two triangles, 0-1-2 and 0-2-3, split the square along its 0-2 diagonal.
     */
    public static final short[] INDICES = {0, 1, 2, 0, 2, 3};

    public Quad() {
        this.addVertices(createVertices());
        this.addIndices(INDICES);
    }

    public static Vertex[] createVertices() {
        return new Vertex[]{new Vertex(0.0F, 0.0F, 0.0F, 0.0F, 0.0F), new Vertex(0.0F, 1.0F, 0.0F, 0.0F, 1.0F), new Vertex(1.0F, 1.0F, 0.0F, 1.0F, 1.0F), new Vertex(1.0F, 0.0F, 0.0F, 1.0F, 0.0F)};
    }

    @Override
    public Volume<Vertex> copy() {
        return new Quad(this);
    }

    public Quad(Volume<Vertex> inst) {
        super(inst);
    }
}
