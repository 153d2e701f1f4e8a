package se.prirevo.engine.gfx.shader;

import se.prirevo.engine.gfx.Renderable;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Shader task without feature resources; it is ready as soon as it is bound.
 *
 */
public class DirectShaderTask extends ShaderTask {

    /**
     * Has no resources to wait for, so it is ready as soon as it has a program.
     */
    @Override
    public void bind(int program, TextureManager textures) {
        super.bind(program, textures);

        // There is not much more to bind
        notifyListener();
    }

    /**
     * Every callback notifies the listener again.
     */
    @Override
    public void onReady(Renderable object, Object data) {
        notifyListener();
    }

    @Override
    public void applyTo(RenderStack r) {
        // Nothing to apply here
    }
}
