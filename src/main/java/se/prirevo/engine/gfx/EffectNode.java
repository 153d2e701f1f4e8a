/*
 * Renders a composite's content into an off-screen buffer, then passes that buffer to each effect
 * chain in the order the chains were added. setFrameBuffer must come before setRenderContext,
 * because the buffer is registered with the texture manager and the chains are prepared only when
 * a buffer is already set.
 */
package se.prirevo.engine.gfx;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.engine.gfx.effects.EffectChain;
import se.prirevo.engine.prirevo.CompositeNode;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Draws its children into a frame buffer, then runs its effect chains over that buffer. Without a
 * buffer it is a plain composite.
 */
public class EffectNode extends CompositeNode {
    private FrameBuffer frameBuffer;
    private final List<EffectChain> chains = new ArrayList<>();

    public void setFrameBuffer(FrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    public synchronized void addChild(EffectChain chain) {
        // A chain added after setRenderContext has run is not prepared until a context is set
        // again.
        chains.add(chain);
    }

    @Override
    public synchronized void setRenderContext(RenderContext context) {
        super.setRenderContext(context);
        if (frameBuffer != null) {
            context.texture.addFrameBuffer(frameBuffer);
            for (EffectChain chain : chains) {
                chain.prepare(context);
            }
        }
    }

    @Override
    protected synchronized void onPostRender(RenderStack stack) {
        if (frameBuffer == null) {
            super.onPostRender(stack);
            return;
        }
        frameBuffer.drawInto(stack, true);
        super.onPostRender(stack);
        // Pops the scissor that drawInto pushed and rebinds the default framebuffer (0) before the
        // chains run, so the chains read the finished buffer instead of drawing into it.
        stack.popScissor();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        for (EffectChain chain : chains) {
            chain.process(frameBuffer, stack);
        }
    }
}
