package se.prirevo.engine.gfx.geometry.volume;

import java.util.List;

import se.prirevo.engine.utils.FloatUtils;
import se.prirevo.engine.utils.Vector2f;
import se.prirevo.engine.utils.Vector3f;

/**
 * An oriented bounding box defined by an origin and three axes.
 * <p>
 * It is not an axis aligned bounding box, since it transforms
 * (including rotation) with its owner geometry node.
 */
public class BoundingBox<T extends Vertex> {
    // We functionally divide the bounding box into three sides by storing an origin and three
    // axis. An origin is a vertex of the volume as well as three edges originating from
    // the origin. These axis together creates the "sides" of the volume.
    // The origin and axis will transform with the owner geometry node.
    private final Vector3f origin;
    private Vector3f axisX;
    private Vector3f axisY;
    private Vector3f axisZ;

    /**
     * Create a BoundingBox given a list of vertices by finding the
     * extremes of each dimension.
     */
    BoundingBox(List<T> vertices) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;

        for (T vertex : vertices) {
            Vector3f position = vertex.getPosition();
            if (position.x < minX) {
                minX = position.x;
            }

            if (position.x > maxX) {
                maxX = position.x;
            }

            if (position.y < minY) {
                minY = position.y;
            }

            if (position.y > maxY) {
                maxY = position.y;
            }

            if (position.z < minZ) {
                minZ = position.z;
            }

            if (position.z > maxZ) {
                maxZ = position.z;
            }
        }

        origin = new Vector3f(minX, minY, minZ);
        axisX = new Vector3f((maxX - minX), 0, 0);
        axisY = new Vector3f(0, (maxY - minY), 0);
        axisZ = new Vector3f(0, 0, (maxZ - minZ));
    }

    private Vector3f zAnchor(AlignType align) {
        return origin.add(axisZ.scale(0.5F));
    }

    public boolean containsPoint(Vector2f point) {
        // Transform the point to box-space and project it onto each axis
        Vector3f point3D = new Vector3f(point.x, point.y, 0.0F);
        Vector3f pt = point3D.subtract(origin);

        float width = this.axisX.length();
        float dotX = this.axisX.dot(pt);
        if (!FloatUtils.inRange(dotX / width, 0.0F, width)) {
            return false;
        } else {
            float height = this.axisY.length();
            float dotY = this.axisY.dot(pt);
            if (!FloatUtils.inRange(dotY / height, 0.0F, height)) {
                return false;
            } else {
                float depth = this.axisZ.length();
                // A flat box has no depth to check against
                if (FloatUtils.approxEquals(depth, 0.0F)) {
                    return true;
                } else {
                    float dotZ = this.axisZ.dot(pt);
                    return FloatUtils.inRange(dotZ / depth, 0.0F, depth);
                }
            }
        }
    }

    public void translateY(float ty) {
        origin.y += ty;
    }

    public void translateZ(float tz) {
        origin.z += tz;
    }

    public void scaleY(float scale, float centerY) {
        origin.y = (origin.y - centerY) * scale + centerY;
        axisY = axisY.scale(scale);
    }

    public void scaleZ(float scale, float centerZ) {
        origin.z = (origin.z - centerZ) * scale + centerZ;
        axisZ = axisZ.scale(scale);
    }

    private Vector3f xAnchor(AlignType align) {
        switch (align) {
            case LEFT:
            case TOP_LEFT:
            case BOTTOM_LEFT:
                return this.origin;
            case RIGHT:
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
                return this.origin.add(this.axisX);
            case TOP:
            case BOTTOM:
            case CENTER:
            default:
                return this.origin.add(this.axisX.scale(0.5F));
        }
    }

    private Vector3f yAnchor(AlignType align) {
        switch (align) {
            case TOP_LEFT:
            case TOP_RIGHT:
            case TOP:
                return this.origin;
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
            case BOTTOM:
                return this.origin.add(this.axisY);
            case LEFT:
            case RIGHT:
            case CENTER:
            default:
                return this.origin.add(this.axisY.scale(0.5F));
        }
    }

    public Vector3f getAnchor(AlignType align) {
        if (align == AlignType.CENTER) {
            return this.getCenter();
        } else {
            Vector3f x = this.xAnchor(align);
            Vector3f y = this.yAnchor(align);
            Vector3f z = this.zAnchor(align);
            // Each anchor includes the origin, so two of the three are taken off again.
            return x.add(y).add(z).subtract(this.origin.scale(2F));
        }
    }

    /**
     * Clone the bounding box.
     */
    BoundingBox(BoundingBox inst) {
        origin = new Vector3f(inst.origin);
        axisX = new Vector3f(inst.axisX);
        axisY = new Vector3f(inst.axisY);
        axisZ = new Vector3f(inst.axisZ);
    }

    public void translateX(float tx) {
        origin.x += tx;
    }

    public void scaleX(float scale, float centerX) {
        origin.x = (origin.x - centerX) * scale + centerX;
        axisX = axisX.scale(scale);
    }

    /**
     * Rotate the box in the xy-plane around a pivot, given the cosine and sine of the angle.
     */
    public void rotate(float cos, float sin, float pivotX, float pivotY) {
        float vx = origin.x - pivotX;
        float vy = origin.y - pivotY;
        origin.x = vx * cos - vy * sin + pivotX;
        origin.y = vx * sin + vy * cos + pivotY;

        vx = axisX.x;
        vy = axisX.y;
        axisX.x = vx * cos - vy * sin;
        axisX.y = vx * sin + vy * cos;

        vx = axisY.x;
        vy = axisY.y;
        axisY.x = vx * cos - vy * sin;
        axisY.y = vx * sin + vy * cos;
    }

    private Vector3f getCenter() {
        Vector3f halfX = axisX.scale(0.5F);
        Vector3f halfY = axisY.scale(0.5F);
        Vector3f halfZ = axisZ.scale(0.5F);
        return origin.add(halfX).add(halfY).add(halfZ);
    }
}
