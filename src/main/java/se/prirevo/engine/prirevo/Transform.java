/*
 * Each pass rebuilds the node's matrix from the current attribute outputs, so attribute changes
 * show in the next frame without an explicit update. Subclasses hook in through onPrepare and
 * onPostRender, which run while the matrix is pushed, and through onContextCreated. Picking
 * inverts the same local matrix, turning a parent-space point into this node's space before
 * pickLocal checks it.
 */
package se.prirevo.engine.prirevo;

import android.opengl.Matrix;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.GeometryNode;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.utils.Vector2f;

/**
 * A scene node placed by its float attributes (offset, rotation, scale). A frame runs two passes:
 * {@link #render} prepares and {@link #draw} draws. In both, the node's matrix (the parent's
 * times its own) is in {@link #outputMatrix} and on top of the stack.
 */
public abstract class Transform extends AttributeSet {

    /**
     * Overwritten on every push; identity until the first pass.
     */
    protected final float[] outputMatrix = new float[16];

    protected Transform() {
        Matrix.setIdentityM(outputMatrix, 0);
        // Position and angles default to zero and scales to one, so a new node's matrix is
        // identity.
        for (AttributeType type : new AttributeType[]{AttributeType.X, AttributeType.Y, AttributeType.Z,
                AttributeType.ROTATION, AttributeType.YAW, AttributeType.PITCH, AttributeType.ROLL}) {
            putFloat(new FloatAttribute(type, 0f));
        }
        for (AttributeType type : new AttributeType[]{AttributeType.SCALE, AttributeType.SCALE_X,
                AttributeType.SCALE_Y, AttributeType.SCALE_Z}) {
            putFloat(new FloatAttribute(type, 1f));
        }
    }

    /**
     * First pass: computes the matrix and prepares.
     */
    public void render(RenderStack stack) {
        pushMatrix(stack);
        onPrepare(stack);
        // Popping after the hook keeps the stack balanced, so siblings start from the parent's
        // matrix.
        stack.popMatrix();
    }

    /**
     * Second pass: draws.
     */
    public void draw(RenderStack stack) {
        pushMatrix(stack);
        onPostRender(stack);
        stack.popMatrix();
    }

    protected void onPrepare(RenderStack stack) {
    }

    protected void onPostRender(RenderStack stack) {
    }

    /**
     * Fills outputMatrix with this node's own matrix and pushes it, which multiplies in the
     * parent's.
     */
    protected void pushMatrix(RenderStack stack) {
        computeLocalMatrix(outputMatrix);
        stack.pushMatrix(outputMatrix);
    }

    /**
     * Rebuilds what changed since the last call.
     */
    public void applyDirty() {
    }

    /**
     * Hands the GPU managers to this node once per load.
     */
    public void setRenderContext(RenderContext context) {
        // Only forwards to onContextCreated, the hook subclasses override.
        onContextCreated(context);
    }

    public void onContextCreated(RenderContext context) {
    }

    /**
     * Returns the node under a point given in the parent's space, or null.
     */
    public GeometryNode pickNode(Vector2f point) {
        float[] local = new float[16];
        float[] inverse = new float[16];
        computeLocalMatrix(local);
        // A singular matrix, for example any scale of zero, cannot be inverted, so nothing is
        // picked.
        if (!Matrix.invertM(inverse, 0, local, 0)) {
            return null;
        }
        float[] result = new float[4];
        // z 0 puts the point on the node's plane, and w 1 lets the inverse translation apply.
        Matrix.multiplyMV(result, 0, inverse, 0, new float[]{point.x, point.y, 0f, 1f}, 0);
        return pickLocal(new Vector2f(result[0], result[1]));
    }

    /**
     * Returns the node under a point given in this node's space, or null.
     */
    public GeometryNode pickLocal(Vector2f point) {
        return null;
    }

    private void computeLocalMatrix(float[] m) {
        // Calls multiply on the right, so a point is scaled first, then rolled, pitched, yawed,
        // turned by rotation, and translated last.
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, value(AttributeType.X), value(AttributeType.Y), value(AttributeType.Z));
        // Positive rotation turns clockwise with y up, as in Volume.
        Matrix.rotateM(m, 0, -value(AttributeType.ROTATION), 0f, 0f, 1f);
        Matrix.rotateM(m, 0, value(AttributeType.YAW), 0f, 1f, 0f);
        Matrix.rotateM(m, 0, value(AttributeType.PITCH), 1f, 0f, 0f);
        Matrix.rotateM(m, 0, value(AttributeType.ROLL), 0f, 0f, 1f);
        // Example: SCALE 2 and SCALE_X 1.5 scale x by 3.
        float scale = value(AttributeType.SCALE);
        Matrix.scaleM(m, 0, scale * value(AttributeType.SCALE_X), scale * value(AttributeType.SCALE_Y),
                scale * value(AttributeType.SCALE_Z));
    }

    private float value(AttributeType type) {
        return getFloat(type).getOutput();
    }
}
