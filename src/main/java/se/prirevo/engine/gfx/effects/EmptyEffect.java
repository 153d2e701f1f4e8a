/*
 * Both overrides are empty, so prepare compiles no shader and apply makes no GL calls of its own.
 */
package se.prirevo.engine.gfx.effects;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Draws nothing: running it only binds (and clears) its target.
 */
public class EmptyEffect extends ShaderEffect {

    @Override
    public void prepare(RenderContext context) {
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
    }
}
