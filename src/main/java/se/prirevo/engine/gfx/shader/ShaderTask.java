package se.prirevo.engine.gfx.shader;

import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * A renderable bound to a shader program that notifies its listener once it is ready.
 *
 */
public abstract class ShaderTask implements Renderable, RenderCallback {

    /**
     * GL program id set by bind; 0 before binding.
     */
    protected int program;
    private RenderCallback listener;

    public void setListener(RenderCallback listener) {
        this.listener = listener;
    }

    /**
     * Requires setListener first. Passes this task and null data.
     */
    protected void notifyListener() {
        this.listener.onReady(this, null);
    }

    /**
     * Subclasses call this first, so program is set before they notify.
     */
    public void bind(int program, TextureManager textures) {
        this.program = program;
    }

    public int getProgram() {
        return program;
    }

    public void setLayoutSize(float[] size) {
        // Default implementation does nothing
    }

    public abstract void applyTo(RenderStack r);

}
