/*
 * Holds one interleaved, indexed triangle mesh in GPU buffers wrapped by a vertex array object.
 * upload copies the vertex floats and 16-bit indices into a buffer pair, records one float
 * attribute per component count at locations 0, 1, 2 and onward, and then tells the callback the
 * mesh is ready. draw only rebinds the vertex array, so upload must run first with the GL context
 * current; release deletes all three objects.
 */
package se.prirevo.engine.gfx.geometry;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.Renderable;

public class MeshBuffer implements Renderable {

    // buffer ids
    private int vertexBufferId = -1;
    private int indexBufferId = -1;
    private int vertexArrayId = -1;

    /**
     * Stays -1 until upload; draw passes it as the element count.
     */
    private int indexCount = -1;

    private RenderCallback callback;

    public void loadMesh(Primitive p) {
        upload(
                p.getVertices(),
                p.getIndices(),
                p.getComponentCounts()
        );
    }

    public void release() {
        // Buffer ids sit at slots 0 and 1 and the vertex array id at slot 2, the same layout
        // upload uses.
        int[] ids = {vertexBufferId, indexBufferId, vertexArrayId};
        GLES20.glDeleteBuffers(2, ids, 0);
        GLES30.glDeleteVertexArrays(1, ids, 2);
    }

    public void draw() {
        GLES30.glBindVertexArray(vertexArrayId);
        // The element buffer binding is stored in the vertex array, so offset 0 reads from the
        // start of the uploaded indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES30.glBindVertexArray(0);
    }

    public void upload(float[] vertices, short[] indices, int[] lengths) {
        // handle sizes
        this.indexCount = indices.length;

        // Slots 0 and 1 receive the buffer ids here, and slot 2 receives the vertex array id
        // further down.
        int[] ids = {-1, -1, -1};
        GLES20.glGenBuffers(2, ids, 0);
        this.vertexBufferId = ids[0];
        this.indexBufferId = ids[1];

        uploadFloats(GLES20.GL_ARRAY_BUFFER, vertexBufferId, vertices, GLES20.GL_STATIC_DRAW);
        uploadShorts(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId, indices, GLES20.GL_STATIC_DRAW);

        // bind vertex array object, get a pointer to it
        GLES30.glGenVertexArrays(1, ids, 2);
        vertexArrayId = ids[2];
        // Binding the element buffer while this vertex array is bound records it in the vertex
        // array; the array buffer is bound so the attribute pointers below refer to it.
        GLES30.glBindVertexArray(vertexArrayId);

        // bind buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

        // calc stride in bytes
        int stride = 0;
        // The stride is a whole interleaved vertex in bytes: component counts {3, 2} give (3 + 2)
        // * 4 = 20.
        for (int length : lengths) {
            stride += length * 4;
        }

        // Attribute i starts at the byte total of the components before it: with {3, 2}, attribute
        // 0 starts at 0 and attribute 1 at 12.
        for (int i = 0, offset = 0; i < lengths.length; i++) {
            int length = lengths[i];
            GLES20.glEnableVertexAttribArray(i);
            GLES20.glVertexAttribPointer(i, length, GLES20.GL_FLOAT, false, stride, offset);
            offset += length * 4;
        }
        GLES30.glBindVertexArray(0);

        // unbind global bindings
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // The element buffer is unbound only after the vertex array is unbound, so the array keeps
        // its recorded index buffer.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        if (callback != null) {
            // Called synchronously at the end of each upload; a callback set afterwards is not
            // told about an earlier upload.
            callback.onReady(this, null);
        }
    }

    /**
     * Returns the id of the vertex buffer object.
     */
    public int getVertexBufferId() {
        return vertexBufferId;
    }

    public void setCallback(RenderCallback callback) {
        this.callback = callback;
    }

    private void uploadFloats(int type, int bufferId, float[] data, int qualifier) {
        uploadFloats(type, bufferId, data.length, data, qualifier);
    }

    private void uploadFloats(int type, int bufferId, int length, float[] data, int qualifier) {
        // Copies the first length floats into a native-order direct buffer, rewinds it because put
        // advanced the position, and sends length * 4 bytes, leaving the target unbound
        // afterwards.
        GLES20.glBindBuffer(type, bufferId);
        int bytesPerFloat = 4;
        FloatBuffer b = ByteBuffer.allocateDirect(length * bytesPerFloat)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(data, 0, length);
        b.position(0);
        GLES20.glBufferData(type, length * bytesPerFloat, b, qualifier);
        GLES20.glBindBuffer(type, 0);
    }

    private void uploadShorts(int type, int bufferId, short[] data, int qualifier) {
        GLES20.glBindBuffer(type, bufferId);
        int bytesPerShort = 2;
        ShortBuffer b = ByteBuffer.allocateDirect(data.length * bytesPerShort * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer()
                .put(data);
        b.position(0);
        GLES20.glBufferData(type, data.length * bytesPerShort, b, qualifier);
        GLES20.glBindBuffer(type, 0);
    }
}
