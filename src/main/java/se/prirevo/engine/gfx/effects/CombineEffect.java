/*
 * Multiplies two input textures channel by channel and draws the result onto one quad, so a
 * transparent texel in either input gives a transparent result.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES30;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Multiplies the two inputs.
 */
public class CombineEffect extends ShaderEffect {
    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uOther;\n" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "color = texture(uTexture, vTexCoords) * texture(uOther, vTexCoords);\n" +
            "}";

    public CombineEffect() {
        addUniform("uTexture");
        addUniform("uOther");
    }

    @Override
    public void prepare(RenderContext context) {
        prepareQuad(context, fragmentShader);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        // Two inputs, matching the two samplers registered first. Example: (1, 0.5, 0, 1) times
        // (0.5, 0.5, 1, 1) gives (0.5, 0.25, 0, 1).
        useProgram(chain, 2);
        mesh.draw();
        GLES30.glUseProgram(0);
    }
}
