/*
 * Runs a list of shader passes in order over frame buffers kept by name. Buffers stored with
 * putBuffer and effects added with addEffect before prepare are registered with the context's
 * textures and prepared there. process then records the buffer it is given as the output and calls
 * run on every effect in insertion order. Effects look up their inputs through resolveBuffer,
 * which falls back to that output buffer when a name has no stored buffer.
 */
package se.prirevo.engine.gfx.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.prirevo.engine.gfx.FrameBuffer;
import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.prirevo.RenderStack;

public class EffectChain {
    private List<ShaderEffect> effects = new ArrayList<>();
    private Map<String, FrameBuffer> buffers = new HashMap<>();
    private FrameBuffer outputBuffer = null;

    public EffectChain() {
    }

    public void prepare(RenderContext context) {
        // A chain prepared with no effects still gets one pass, a default MultiplyEffect.
        if (this.effects.isEmpty()) {
            this.effects.add(new MultiplyEffect());
        }

        Iterator<FrameBuffer> iterator = this.buffers.values().iterator();

        while (iterator.hasNext()) {
            FrameBuffer frameBuffer = iterator.next();
            context.texture.addFrameBuffer(frameBuffer);
        }

        Iterator<ShaderEffect> shaderEffectIterator = this.effects.iterator();

        while (shaderEffectIterator.hasNext()) {
            ShaderEffect effect = shaderEffectIterator.next();
            effect.prepare(context);
        }

    }

    public FrameBuffer resolveBuffer(String name) {
        FrameBuffer buffer = this.getBuffer(name);
        if (buffer != null) {
            return buffer;
        } else {
            return this.outputBuffer;
        }
    }

    public void putBuffer(String name, FrameBuffer buffer) {
        this.buffers.put(name, buffer);
    }

    public FrameBuffer getBuffer(String name) {
        return this.buffers.get(name);
    }

    public void addEffect(ShaderEffect effect) {
        this.effects.add(effect);
    }

    public void process( FrameBuffer buffer, RenderStack stack) {
        // Set before any effect runs, because resolveBuffer hands it out as the fallback input.
        this.outputBuffer = buffer;

        Iterator<ShaderEffect> shaderEffectIterator = this.effects.iterator();
        while (shaderEffectIterator.hasNext()) {
            ShaderEffect effect = shaderEffectIterator.next();
            effect.run(this, stack);
        }

    }
}
