/*
 * Tracks nested GL state during a render pass. Clear colors, scissor rectangles and model matrices
 * are pushed and popped as the tree is walked, and GL is told about a color or viewport only when
 * the top entry changes. It also holds the model matrix built by setLookAt, the projection set by
 * setFrustum and the current layout. Pushes and pops must pair up, since each pop restores
 * whatever the new top holds.
 */
package se.prirevo.engine.prirevo;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.Stack;

import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.utils.Vector3f;

public class RenderStack
{
    private final Stack<ColorAttributeSet> colorStack = new Stack<>();
    private final Stack<Rect> scissorStack = new Stack<>();

    private PrireVoData layout;
    private final Stack<float[]> matrixStack = new Stack<>();

    private final float[] modelMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];

    private void applyClearColor(ColorAttributeSet colorAttributes)
    {
        float[] rgba = colorAttributes.getRgba();
        GLES20.glClearColor(rgba[0], rgba[1], rgba[2], rgba[3]);
    }

    public void setLayout(PrireVoData layout)
    {
        this.layout = layout;
    }

    /**
     * Stack.peek throws EmptyStackException when nothing has been pushed.
     */
    public float[] currentMatrix()
    {
        return matrixStack.peek();
    }

    public float[] getModelMatrix()
    {
        return modelMatrix;
    }

    /**
     * Popping the last entry leaves the GL clear color as it was; only a pop that exposes a
     * different color reapplies one.
     */
    public void popColor()
    {
        if (colorStack.empty())
        {
            return;
        }

        ColorAttributeSet fromStack = colorStack.pop();

        if (colorStack.empty())
        {
            return;
        }

        // Restore the clear color of the new top.
        if (!fromStack.equals(colorStack.peek()))
        {
            applyClearColor(colorStack.peek());
        }
    }

    public void popMatrix()
    {
        if (!matrixStack.empty())
        {
            matrixStack.pop();
        }
    }

    /**
     * Same pattern as popColor: an empty stack after the pop, or an equal rect beneath it, leaves
     * the GL viewport unchanged.
     */
    public void popScissor()
    {
        if (scissorStack.empty())
        {
            return;
        }

        Rect fromStack = scissorStack.pop();

        if (scissorStack.empty())
        {
            return;
        }
        else if (fromStack.equals(scissorStack.peek()))
        {
            // Nothing to do.
            return;
        }

        applyViewport(scissorStack.peek());
    }

    public PrireVoData getLayout()
    {
        return layout;
    }

    /**
     * The rect's right and bottom fields are passed as glViewport's width and height.
     */
    private void applyViewport(Rect scissor)
    {
        GLES20.glViewport(scissor.left, scissor.top, scissor.right, scissor.bottom);
    }

    public void pushMatrix(float[] mMatrix)
    {
        if (!matrixStack.empty())
        {
            // The product is written back into the caller's array, which ends up holding the parent
            // transform times its own; the right operand is a copy, since the result may not
            // overlap an operand. Each push keeps its own array, so popMatrix gives back the
            // parent unchanged.
            Matrix.multiplyMM(mMatrix, 0, matrixStack.peek(), 0, mMatrix.clone(), 0);
        }
        // The first push is stored as given and becomes the root transform for later pushes.
        matrixStack.push(mMatrix);
    }

    public float[] getProjectionMatrix()
    {
        return projectionMatrix;
    }

    public void pushColor(ColorAttributeSet colorAttributes)
    {
        if (colorStack.empty() || !colorStack.peek().equals(colorAttributes))
        {
            // Apply new backgrounds.
            applyClearColor(colorAttributes);
        }
        colorStack.push(colorAttributes);
    }

    public void pushScissor(Rect scissor)
    {
        if (scissorStack.empty() || !scissorStack.peek().equals(scissor))
        {
            // Apply new viewport.
            applyViewport(scissor);
        }
        scissorStack.push(scissor);
        applyViewport(scissor);
    }

    /**
     * The look-at result is then scaled uniformly by ratio on all three axes.
     */
    public void setLookAt(Vector3f eye, Vector3f lookAt, Vector3f up, float ratio)
    {
        Matrix.setLookAtM(modelMatrix, 0,
                eye.x, eye.y, eye.z,
                lookAt.x, lookAt.y, lookAt.z,
                up.x, up.y, up.z);
        Matrix.scaleM(modelMatrix, 0, ratio, ratio, ratio);
    }

    /**
     * Near and far planes are fixed at 3 and 103; rect supplies left, right, bottom and top.
     */
    public void setFrustum(RectF rect)
    {
        Matrix.frustumM(projectionMatrix, 0, rect.left, rect.right, rect.bottom, rect.top, 3, 103);
    }
}
