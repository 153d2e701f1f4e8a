/*
 * Builds a ribbon strip from points given through addVertices, keeping each point as a
 * RibbonPoint. Every pair of consecutive points adds a segment: four corner vertices (the earlier
 * point twice, the new point twice), one normal perpendicular to the segment in the xy-plane, and
 * triangle indices. getNormals and getWidths return per-vertex arrays lined up with those four
 * corners per segment. Each normal object is shared by the normals list and both linked points, so
 * moving a point rewrites it in place and the arrays see the change.
 */
package se.prirevo.engine.gfx.geometry.volume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.prirevo.engine.gfx.geometry.attribute.Attribute;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.utils.Vector3f;

public class RibbonVolume extends OpenVolume<Vertex> {
    /**
     * Fallback normal, used when normalize throws for a segment.
     */
    private static final Vector3f DEFAULT_NORMAL = new Vector3f(0.0F, -1.0F, 0.0F);
    private float width;
    private final List<RibbonPoint> points = new ArrayList<>();
    private final List<Vector3f> normals = new ArrayList<>();

    public RibbonVolume() {
    }

    @Override
    public void addVertices(Vertex... vertices) {
        for (Vertex vertex : vertices) {
            this.addSegment(vertex);
        }

    }

    /**
     * Each segment normal is written for the four corners of the segment,
     * negated on one side of the ribbon.
     */
    public float[] getNormals() {
        // Twelve floats per segment, three for each corner; e.g. three points give two normals and
        // 24 floats.
        float[] normals = new float[this.normals.size() * 3 * 4];
        int index = 0;

        for (Vector3f normal : this.normals) {
            // Per segment the order is -n, n, -n, n, matching the corners added in addSegment: the
            // TEXTURE_Y 0 corners get the negated normal, the TEXTURE_Y 1 corners the normal
            // itself.
            for (int i = 0; i < 2; ++i) {
                normals[index++] = -normal.x;
                normals[index++] = -normal.y;
                normals[index++] = -normal.z;
                normals[index++] = normal.x;
                normals[index++] = normal.y;
                normals[index++] = normal.z;
            }
        }

        return normals;
    }

    public float[] getWidths() {
        // One half-width per corner, four per segment.
        float[] widths = new float[this.normals.size() * 4];
        Arrays.fill(widths, this.width);
        return widths;
    }

    /**
     * Stores half the given width, e.g. setWidth(4) makes every getWidths entry 2.
     */
    public void setWidth(float width) {
        this.width = width / 2.0F;
    }

    @Override
    public Attribute getAttribute(AttributeType type) {
        // Attributes are read from the most recently added point.
        return this.points.get(this.points.size() - 1).getFloat(type);
    }

    private void addSegment(Vertex vertex) {
        RibbonPoint point = new RibbonPoint(vertex);
        this.points.add(point);
        int numPoints = this.points.size();
        // The first point only starts the ribbon; segments, normals and indices come from the
        // second point on.
        if (numPoints != 1) {
            RibbonPoint previousPoint = this.points.get(this.points.size() - 2);
            // Corners are copies of the two points with texture coordinates overwritten: TEXTURE_X
            // picks the end (0 earlier point, 1 new point), TEXTURE_Y the side of the ribbon.
            Vertex vertex1 = new Vertex(previousPoint);
            vertex1.putFloat(new FloatAttribute(AttributeType.TEXTURE_X, Float.valueOf(0.0F)));
            vertex1.putFloat(new FloatAttribute(AttributeType.TEXTURE_Y, Float.valueOf(0.0F)));
            super.addVertices(new Vertex[]{vertex1});
            Vertex vertex2 = new Vertex(previousPoint);
            vertex2.putFloat(new FloatAttribute(AttributeType.TEXTURE_X, Float.valueOf(0.0F)));
            vertex2.putFloat(new FloatAttribute(AttributeType.TEXTURE_Y, Float.valueOf(1.0F)));
            super.addVertices(new Vertex[]{vertex2});
            Vertex vertex3 = new Vertex(point);
            vertex3.putFloat(new FloatAttribute(AttributeType.TEXTURE_X, Float.valueOf(1.0F)));
            vertex3.putFloat(new FloatAttribute(AttributeType.TEXTURE_Y, Float.valueOf(0.0F)));
            super.addVertices(new Vertex[]{vertex3});
            Vertex vertex4 = new Vertex(point);
            vertex4.putFloat(new FloatAttribute(AttributeType.TEXTURE_X, Float.valueOf(1.0F)));
            vertex4.putFloat(new FloatAttribute(AttributeType.TEXTURE_Y, Float.valueOf(1.0F)));
            super.addVertices(new Vertex[]{vertex4});
            Vector3f normal;
            try {
                Vector3f difference = point.getPosition().subtract(previousPoint.getPosition());
                // Perpendicular in the xy-plane: going from (0,0) to (1,0) gives the difference
                // (1,0) and the normal (0,-1,0).
                normal = new Vector3f(difference.y, -difference.x, 0.0F).normalize();
            } catch (IllegalStateException e) {
                normal = new Vector3f(DEFAULT_NORMAL);
            }

            // The same normal instance goes into the list and into both points, which
            // updateNormals relies on.
            this.normals.add(normal);
            previousPoint.linkNext(point, normal);
            point.linkPrev(previousPoint, normal);
            // Index of this segment's first corner, given four vertices per earlier segment: the
            // second point gives 0, the third gives 4.
            short basePt = (short) ((numPoints - 2) * 4);
            short[] indices;
            // From the third point on, corners basePt-2 and basePt-1 (end of the previous segment)
            // are joined to basePt and basePt+1; both pairs are copies of the same point, so they
            // differ only in the normal entries getNormals pairs with them.
            if (numPoints > 2) {
                // Join this segment to the previous one
                indices = new short[]{(short) (basePt - 2), (short) (basePt - 1), basePt, (short) (basePt - 2), (short) (basePt - 1), (short) (basePt + 1)};
                this.addIndices(indices);
            }

            // Two triangles covering this segment
            indices = new short[]{basePt, (short) (basePt + 1), (short) (basePt + 3), basePt, (short) (basePt + 3), (short) (basePt + 2)};
            // For basePt 0 this adds the triangles (0,1,3) and (0,3,2).
            this.addIndices(indices);
        }
    }

    /**
     * Ribbon point that knows its neighbours and the normals of the segments on either side;
     * linkPrev and linkNext set each neighbour together with its normal.
     */
    private class RibbonPoint extends Vertex {
        private RibbonPoint prev;
        private RibbonPoint next;
        private Vector3f prevNormal = null;
        private Vector3f nextNormal = null;

        RibbonPoint(Vertex inst) {
            super(inst);
        }

        private void updateNormals() {
            Vector3f normal;
            if (this.prev != null) {
                Vector3f prevDifference = this.getPosition().subtract(this.prev.getPosition());

                try {
                    normal = (new Vector3f(prevDifference.y, -prevDifference.x, 0.0F)).normalize();
                    // Components are written in place instead of replacing the field, so the
                    // shared normal in the list and in the neighbouring point changes too.
                    this.prevNormal.x = normal.x;
                    this.prevNormal.y = normal.y;
                    this.prevNormal.z = normal.z;
                } catch (IllegalStateException e) {
                    this.prevNormal.x = RibbonVolume.DEFAULT_NORMAL.x;
                    this.prevNormal.y = RibbonVolume.DEFAULT_NORMAL.y;
                    this.prevNormal.z = RibbonVolume.DEFAULT_NORMAL.z;
                }
            }

            if (this.next != null) {
                Vector3f nextDifference = this.next.getPosition().subtract(this.getPosition());

                try {
                    normal = (new Vector3f(nextDifference.y, -nextDifference.x, 0.0F)).normalize();
                    this.nextNormal.x = normal.x;
                    this.nextNormal.y = normal.y;
                    this.nextNormal.z = normal.z;
                } catch (IllegalStateException e) {
                    this.nextNormal.x = RibbonVolume.DEFAULT_NORMAL.x;
                    this.nextNormal.y = RibbonVolume.DEFAULT_NORMAL.y;
                    this.nextNormal.z = RibbonVolume.DEFAULT_NORMAL.z;
                }
            }

            // Bounds are rebuilt and the listener is told after every normal update.
            RibbonVolume.this.rebuildBounds();
            if (RibbonVolume.this.listener != null) {
                RibbonVolume.this.listener.onGeometryChanged();
            }
        }

        void linkNext(RibbonPoint next, Vector3f nextNormal) {
            this.next = next;
            this.nextNormal = nextNormal;
        }

        void linkPrev(RibbonPoint prev, Vector3f prevNormal) {
            this.prev = prev;
            this.prevNormal = prevNormal;
        }

        @Override
        public void onFloatChanged(AttributeType type, Float output) {
            // super runs first, so the position vector already holds the new coordinate when the
            // normals are recomputed.
            super.onFloatChanged(type, output);
            switch (type) {
                case X:
                case Y:
                case Z:
                    this.updateNormals();
                    break;
                default:
                    break;
            }

        }
    }
}
