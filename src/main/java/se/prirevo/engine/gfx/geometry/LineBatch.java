/*
 * Extends the triangle batch with two more per-vertex streams for ribbon lines: one thickness
 * float and one 3-component normal per vertex, gathered from each LineNode. Both follow the base
 * dirty-flag scheme: X, Y or Z mark normals dirty and THICKNESS marks thicknesses dirty. They are
 * rebuilt after the base buffers, so vertexCount is already recounted. Their attribute names get a
 * suffix from the shader once it is ready, and prepareDraw binds them beside the base attributes.
 */
package se.prirevo.engine.gfx.geometry;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.shader.FeatureShaderTask;
import se.prirevo.engine.gfx.shader.node.BasicShaderNode;
import se.prirevo.engine.prirevo.RenderStack;

public class LineBatch extends GeometryBatch<LineNode> {

    private FloatBuffer thicknessBuffer, normalBuffer; // dynamic
    private boolean dirtyThickness = false;
    private boolean dirtyNormals = false;
    private String thicknessName;
    private String lineNormalName;

    private void rebuildNormalBuffer() {
        ByteBuffer b = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
        b.order(ByteOrder.nativeOrder());
        normalBuffer = b.asFloatBuffer();

        for (LineNode node : nodes) {
            normalBuffer.put(node.getNormals());
        }

        dirtyNormals = false;
    }

    private void rebuildThicknessBuffer() {
        ByteBuffer b = ByteBuffer.allocateDirect(vertexCount * 4);
        b.order(ByteOrder.nativeOrder());
        thicknessBuffer = b.asFloatBuffer();

        for (LineNode node : nodes) {
            thicknessBuffer.put(node.getThicknesses());
        }

        dirtyThickness = false;
    }

    @Override
    public synchronized void onReady(Renderable renderable, Object data) {
        super.onReady(renderable, data);

        // Runs after the base onReady has stored the shader; the cast requires that shader to be a
        // FeatureShaderTask.
        FeatureShaderTask s = (FeatureShaderTask) shader;
        String featureName = s.findFeatureName(BasicShaderNode.class);
        thicknessName = "aThickness" + featureName;
        lineNormalName = "aLineNormal" + featureName;
    }

    @Override
    public synchronized void applyDirty() {
        super.applyDirty();

        if (dirtyNormals) rebuildNormalBuffer();

        if (dirtyThickness) rebuildThicknessBuffer();
    }

    @Override
    protected void rebuildAll() {
        super.rebuildAll();
        // These must follow super, which recounts vertexCount; both allocations are sized from it.
        rebuildThicknessBuffer();
        rebuildNormalBuffer();
    }

    @Override
    public void onInvalidateAttributes(AttributeType... types) {
        for (AttributeType type : types) {
            switch (type) {
                case X:
                case Y:
                case Z:
                    dirtyNormals = true;
                    break;
                case THICKNESS:
                    dirtyThickness = true;
                    break;
            }
        }
        super.onInvalidateAttributes(types);
    }

    @Override
    protected void prepareDraw(RenderStack stack) {
        super.prepareDraw(stack);

        // bindAttribute skips any name the program does not declare, so a shader without these
        // inputs still draws.
        bindAttribute(thicknessName, thicknessBuffer, 1, GLES20.GL_FLOAT, 0);
        bindAttribute(lineNormalName, normalBuffer, 3, GLES20.GL_FLOAT, 0);
    }

    @Override
    public void onInvalidateAll() {
        super.onInvalidateAll();
        dirtyThickness = true;
        dirtyNormals = true;
    }
}
