package se.prirevo.engine.gfx.geometry;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import se.prirevo.engine.gfx.BlendMode;
import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.shader.ShaderTask;
import se.prirevo.engine.gfx.shader.program.FeatureShaderSource;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.prirevo.Transform;
import se.prirevo.engine.utils.Vector2f;

/**
 * Buffers vertices, indices and colors of its nodes for triangle geometry.
 */
public class GeometryBatch<T extends GeometryNode> extends Transform implements InvalidationListener, RenderCallback {

    /**
     * Shader program used for drawing.
     */
    protected ShaderTask shader;

    /**
     * List of all nodes attached to this batch.
     */
    protected final LinkedList<T> nodes = new LinkedList<>();
    /**
     * Nodes added before the first build. Set to null once built, after which nodes are added
     * directly.
     */
    protected Queue<T> pendingNodes = new LinkedList<>();

    /**
     * Counter to control the rebuild sequence.
     */
    protected int shaderBindCount = 0;
    /**
     * Sum of all node vertex counts. Every vertex buffer is sized from it, so it must be current
     * before any rebuild.
     */
    protected int vertexCount = 0;

    /**
     * Specifies whether to render the geometry or not.
     */
    private boolean built = false;

    // states
    private boolean dirtyCount = false;
    private boolean dirtyPositions = false;
    private boolean dirtyTexCoords = false;
    private boolean dirtyColors;
    private boolean dirtyAlphas;
    private boolean dirtyIndices = false;

    // buffers
    private FloatBuffer positionBuffer, texCoords, colors, alphas;
    private ShortBuffer indices;

    // config
    private FeatureShaderSource shaderBinding;
    private BlendMode blendMode = BlendMode.ALPHA;

    /**
     * Locations enabled during the current draw, disabled again after it.
     */
    private ArrayDeque<Integer> enabledAttributes = new ArrayDeque<>();

    /**
     * Allocates and copies colors of the alpha channel of each {@link GeometryNode}.
     */
    private void rebuildAlphaBuffer() {
        // Four bytes per float and one alpha per vertex, so 10 vertices take 40 bytes. Native byte
        // order is required for GL to read the data.
        ByteBuffer alphaBuffer = ByteBuffer.allocateDirect(vertexCount * 4);
        alphaBuffer.order(ByteOrder.nativeOrder());
        this.alphas = alphaBuffer.asFloatBuffer();

        for (T node : nodes) {
            this.alphas.put(node.getAlphas());
        }

        dirtyAlphas = false;
    }

    /**
     * Creates and copies RGB color components of each {@link GeometryNode}.
     */
    private void rebuildColorBuffer() {
        // Three floats of four bytes per vertex, so 10 vertices take 120 bytes.
        ByteBuffer colorBuffer = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
        colorBuffer.order(ByteOrder.nativeOrder());
        this.colors = colorBuffer.asFloatBuffer();

        for (T node : this.nodes) {
            this.colors.put(node.getColors());
        }
        dirtyColors = false;
    }

    /**
     * Correct with vertex offset, then re-allocate and copy indices.
     */
    private void rebuildIndexBuffer() {
        List<short[]> indicesList = new ArrayList<>();

        // offset is the running vertex total, so each node's indices point into its own slice. If
        // node A has 4 vertices, node B's index 0 becomes 4. Indices are drawn as unsigned shorts,
        // so one batch addresses at most 65536 vertices.
        int totalIndices = 0, offset = 0;
        for (T node : this.nodes) {
            short[] indices = node.getIndices((short) offset); // copy and offset
            offset += node.getVertexCount(); // calculate next offset
            totalIndices += indices.length; // get total index count
            indicesList.add(indices);
        }

        // Two bytes per short index.
        ByteBuffer indicesBuffer = ByteBuffer.allocateDirect(totalIndices * 2);
        indicesBuffer.order(ByteOrder.nativeOrder());
        this.indices = indicesBuffer.asShortBuffer();

        for (short[] array : indicesList) {
            this.indices.put(array);
        }
        dirtyIndices = false;
    }

    /**
     * Allocates and copies UV coordinates for each {@link GeometryNode}.
     */
    private void rebuildTexCoordBuffer() {
        // Two UV floats of four bytes per vertex.
        ByteBuffer uvBuffer = ByteBuffer.allocateDirect(vertexCount * 2 * 4);
        uvBuffer.order(ByteOrder.nativeOrder());
        texCoords = uvBuffer.asFloatBuffer();

        for (T node : nodes) {
            texCoords.put(node.getTextureCoords());
        }

        dirtyTexCoords = false;
    }

    /**
     * Recount the vertices in this buffer, this method should always be called before any vertex data
     * is (re-) built.
     */
    private void recountVertices() {
        int count = 0;
        for (T e : nodes) count += e.getVertexCount();
        vertexCount = count;
        dirtyCount = false;
    }

    public void setShaderBinding(FeatureShaderSource fs) {
        shaderBinding = fs;
        shaderBindCount++;
    }

    /**
     * Returns the topmost {@link GeometryNode} that accepts the given point, or null.
     */
    @Override
    public GeometryNode pickLocal(Vector2f v) {
        // The last-added node is tested first.
        Iterator<T> it = nodes.descendingIterator();
        while (it.hasNext()) {
            GeometryNode e = it.next().pick(v);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Override
    protected synchronized void onPostRender(RenderStack stack) {
        // Nothing is drawn until the first build completes in onReady.
        if (!built) return;

        super.onPostRender(stack);

        GLES20.glUseProgram(shader.getProgram());

        prepareDraw(stack);

        // set uMatrix
        int uMatrixLocation = GLES20.glGetUniformLocation(shader.getProgram(), "uMVPMatrix");
        float[] projectionMatrix = new float[16]; // allocs a lot
        // MVP = projection × this transform's output matrix.
        Matrix.multiplyMM(projectionMatrix, 0, stack.getProjectionMatrix(), 0, outputMatrix, 0);
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, projectionMatrix, 0);

        // Strides are in bytes: 3 floats take 12 and 2 floats take 8. A stride of 0 means tightly
        // packed.
        bindAttribute("aCoords", positionBuffer, 3, GLES20.GL_FLOAT, 12);
        bindAttribute("aTexCoords", texCoords, 2, GLES20.GL_FLOAT, 8);
        bindAttribute("aColor", colors, 3, GLES20.GL_FLOAT, 12);
        bindAttribute("aAlpha", alphas, 1, GLES20.GL_FLOAT, 0);

        // glDrawElements reads from the buffer's position, so it is rewound to draw every index.
        indices.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.remaining(), GLES20.GL_UNSIGNED_SHORT, indices);

        disableAttributes();
        onDrawn();
    }

    @Override
    public synchronized void applyDirty() {
        super.applyDirty();

        // Locks nodes so volume swaps during the rebuild are deferred and all buffers see one
        // consistent set. Unlocking replays them, which marks the buffers dirty again.
        for (T node : nodes) {
            node.lockUpdates();
        }

        // Must come first because every buffer below is sized from vertexCount.
        if (dirtyCount) { // always do this first
            recountVertices();
        }

        if (dirtyPositions) rebuildPositionBuffer();

        if (dirtyTexCoords) rebuildTexCoordBuffer();

        if (dirtyColors) rebuildColorBuffer();

        if (dirtyAlphas) rebuildAlphaBuffer();

        if (dirtyIndices) rebuildIndexBuffer();

        for (T node : nodes) {
            node.unlockUpdates();
        }
    }

    /**
     * Disables all vertex attribute arrays enabled by {@link #bindAttribute}.
     */
    protected void disableAttributes() {
        while (!enabledAttributes.isEmpty()) {
            GLES20.glDisableVertexAttribArray(enabledAttributes.peekFirst());
            enabledAttributes.pop();
        }
    }

    /**
     * Rebuilds every buffer regardless of the dirty flags, under the same node locking as
     * applyDirty.
     */
    protected synchronized void rebuildAll() {
        for (T node : nodes) {
            node.lockUpdates();
        }

        recountVertices();
        rebuildPositionBuffer();
        rebuildTexCoordBuffer();
        rebuildColorBuffer();
        rebuildAlphaBuffer();
        rebuildIndexBuffer();

        for (T node : nodes) {
            node.unlockUpdates();
        }
    }

    protected void rebuildPositionBuffer() {
        ByteBuffer positionBuffer = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
        positionBuffer.order(ByteOrder.nativeOrder());
        this.positionBuffer = positionBuffer.asFloatBuffer();

        for (T node : nodes) {
            this.positionBuffer.put(node.getPositions());
        }

        dirtyPositions = false;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    @Override
    public synchronized void setRenderContext(RenderContext context) {
        super.setRenderContext(context);

        // The shader system calls onReady on this batch once the binding is attached.
        context.shaders.enqueue(shaderBinding, this);
    }


    @Override
    protected void onPrepare(RenderStack stack) {
        if (!built) return;

        super.onPrepare(stack);
    }

    /**
     * Attaches a GeometryNode to the scene graph.
     */
    protected void addNode(T node) {
        nodes.add(node);
        // setListener pushes the node's current attribute values into its volume and installs a
        // default color set if needed.
        node.setListener(this);
    }

    @Override
    public synchronized void onReady(Renderable renderable, Object data) {

        if (renderable instanceof ShaderTask) shader = (ShaderTask) renderable;

        // Every setShaderBinding adds one and every onReady callback removes one. The build happens
        // only when the count reaches exactly zero.
        shaderBindCount--;

        // Queue has been fully attached to shader, we can now rebuild
        if (shaderBindCount == 0) {
            T e;
            while (pendingNodes != null && (e = pendingNodes.poll()) != null) {
                addNode(e);
            }
            pendingNodes = null;

            rebuildAll();

            built = true;
        }
    }

    /**
     * Before the first build, nodes are queued. Afterwards each addition rebuilds every buffer at
     * once.
     */
    public synchronized void addOrQueueNode(T node) {
        if (!built) {
            pendingNodes.add(node);
        } else {
            addNode(node);
            rebuildAll();
        }
    }

    protected void prepareDraw(RenderStack stack) {
        shader.applyTo(stack);
        BlendMode.apply(blendMode);
    }

    /**
     * Marks the buffers affected by the given attributes as dirty.
     */
    @Override
    public void onInvalidateAttributes(AttributeType... types) {
        // Types not listed leave all flags unchanged.
        for (AttributeType type : types) {
            switch (type) {
                case X:
                case Y:
                case SCALE_X:
                case SCALE_Y:
                case ROLL:
                    dirtyPositions = true;
                    break;
                case TEXTURE_X:
                case TEXTURE_Y:
                case TEXTURE_SCALE_X:
                case TEXTURE_SCALE_Y:
                    dirtyTexCoords = true;
                    break;
                case ALPHA:
                    dirtyAlphas = true;
                    break;
                case COLOR_R:
                case COLOR_G:
                case COLOR_B:
                    dirtyColors = true;
                    break;
            }
        }
    }


    @Override
    public void onInvalidateAll() {
        // The vertex count may have changed, so every buffer, including the count, is marked
        // dirty.
        dirtyCount = true;
        dirtyPositions = true;
        dirtyTexCoords = true;
        dirtyColors = true;
        dirtyAlphas = true;
        dirtyIndices = true;
    }

    protected void bindAttribute(String fieldName, FloatBuffer data, int length, int dataType, int stride) {
        int attribLocation = GLES20.glGetAttribLocation(shader.getProgram(), fieldName);
        // A location of -1 means the shader has no such attribute. It is skipped and not recorded
        // for disabling.
        if (isValidLocation(attribLocation)) {
            GLES20.glEnableVertexAttribArray(attribLocation);
            data.position(0);
            GLES20.glVertexAttribPointer(attribLocation, length, dataType, false, stride, data);
            enabledAttributes.add(attribLocation);
        }
    }

    private boolean isValidLocation(int uniformLocation) {
        return uniformLocation != -1;
    }

    /**
     * Called after the geometry has been drawn.
     */
    protected void onDrawn() {}

}
