/*
 * Replaces GLES20's native calls in tests with static methods that append one short text line per
 * call to a shared list, in call order. Tests clear the list, run a draw and compare the recorded
 * lines or the last client-side indices. Each line keeps only the arguments a test compares.
 */
package se.prirevo.engine.gfx;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow that records the GL calls the engine's draw passes make.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * Static and shared by every test in the JVM; SceneRenderTest clears it before each test.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * A copy of the indices from the last draw that passed a client-side buffer.
     */
    public static short[] lastIndices;

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        calls.add("framebuffer " + framebuffer);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        calls.add("texture " + texture);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        calls.add("viewport " + width + "x" + height);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        // A draw from a bound index buffer records only its index count.
        calls.add("quad " + count);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        // Assumes short indices; a buffer of another type throws ClassCastException.
        ShortBuffer shorts = (ShortBuffer) indices;
        lastIndices = new short[count];
        // Reading through a duplicate keeps the caller's buffer position; the copy starts at the
        // current position.
        shorts.duplicate().get(lastIndices);
        calls.add("elements " + count);
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        calls.add("uniform4 " + x + " " + y + " " + z + " " + w);
    }
}
