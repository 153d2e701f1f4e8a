/*
 * Owns one GL framebuffer with a single RGBA texture attached as its color target. allocate must
 * run on the GL thread before drawInto or bindTexture. Until then both ids are 0, so drawInto
 * binds the default framebuffer and bindTexture unbinds the texture.
 */
package se.prirevo.engine.gfx;

import android.graphics.Rect;

import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.prirevo.RenderStack;

import static android.opengl.GLES20.*;

/**
 * An off-screen color target, sized as a fraction of the view.
 */
public class FrameBuffer {
    private static final ColorAttributeSet TRANSPARENT = new ColorAttributeSet(0f, 0f, 0f, 0f);

    private final float scale;
    private int frameBufferId = 0;
    private int textureId = 0;
    private int width = 1;
    private int height = 1;

    /**
     * A null scale means the view's size.
     */
    public FrameBuffer(Float scale) {
        this.scale = scale == null ? 1f : scale;
    }

    /**
     * Creates (or recreates) the buffer and its texture; runs on the GL thread.
     */
    public void allocate(int viewWidth, int viewHeight) {
        // Releasing first lets allocate be called again with a new view size without leaving the
        // old buffer and texture allocated.
        release();
        // Example: a 1080x1920 view at scale 0.5 gives 540x960, and a size that rounds to 0 is
        // raised to 1.
        width = Math.max(1, Math.round(viewWidth * scale));
        height = Math.max(1, Math.round(viewHeight * scale));

        int[] ids = new int[1];
        glGenTextures(1, ids, 0);
        textureId = ids[0];
        glBindTexture(GL_TEXTURE_2D, textureId);
        // A null data pointer allocates the storage without uploading pixels, so the content is
        // undefined until the first clear.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // Clamping stops effects that sample at offset coordinates, such as blur and distortion,
        // from wrapping around to the opposite edge.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureId, 0);
        // Both bindings are reset so that later GL calls do not change this buffer or texture.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    public void release() {
        // An id of 0 means nothing is held, so a second call to release does nothing.
        if (frameBufferId != 0) {
            glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;
        }
        if (textureId != 0) {
            glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    public void bindTexture() {
        glBindTexture(GL_TEXTURE_2D, textureId);
    }

    /**
     * Binds this buffer as the target with a viewport of its size; the caller pops the scissor.
     */
    public void drawInto(RenderStack stack, boolean clear) {
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        stack.pushScissor(new Rect(0, 0, width, height));
        if (clear) {
            stack.pushColor(TRANSPARENT);
            glClear(GL_COLOR_BUFFER_BIT);
            stack.popColor();
        }
    }
}
