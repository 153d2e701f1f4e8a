/*
 * Reports the light's position for shaders by transforming the origin on each matrix push, and its
 * color from a replaceable attribute set.
 */
package se.prirevo.engine.gfx.light;

import android.opengl.Matrix;

import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.gfx.spatial.Positioned;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.prirevo.Transform;

/**
 * A point light: its position is its origin under the scene matrices, taken in each pass.
 */
public class LightSource extends Transform implements Positioned {
    /**
     * The fourth value is 1, so the matrix's translation moves the point.
     */
    private static final float[] ORIGIN = {0f, 0f, 0f, 1f};

    private final float[] position = new float[4];
    private ColorAttributeSet color = new ColorAttributeSet();

    /**
     * Sets the light's color.
     */
    public void setColor(ColorAttributeSet color) {
        this.color = color;
    }

    @Override
    protected void pushMatrix(RenderStack stack) {
        super.pushMatrix(stack);
        // Runs after the super call, once outputMatrix holds this node's matrix.
        Matrix.multiplyMV(position, 0, outputMatrix, 0, ORIGIN, 0);
    }

    @Override
    public float[] getPosition() {
        // The same array is returned each time and overwritten on every push.
        return position;
    }

    @Override
    public float[] getColor() {
        return color.getRgba();
    }
}
