/*
 * Scales every channel of one input texture by a color built from four float attributes. Each
 * attribute defaults to 1, so an unchanged instance passes its input through as it is.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES30;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Draws the input tinted by its color and alpha.
 */
public class MultiplyEffect extends ShaderEffect {
    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform vec4 uColor;\n" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "color = texture(uTexture, vTexCoords) * uColor;\n" +
            "}";

    public MultiplyEffect() {
        putFloat(new FloatAttribute(AttributeType.COLOR_R, 1f));
        putFloat(new FloatAttribute(AttributeType.COLOR_G, 1f));
        putFloat(new FloatAttribute(AttributeType.COLOR_B, 1f));
        putFloat(new FloatAttribute(AttributeType.ALPHA, 1f));
        addUniform("uTexture");
        addUniform("uColor");
    }

    @Override
    public void prepare(RenderContext context) {
        prepareQuad(context, fragmentShader);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        useProgram(chain, 1);
        // Index 1 is uColor. Alpha scales only the alpha channel, so with premultiplied colors a
        // fade needs the same factor in r, g and b. Example: input (0.8, 0.4, 0.2, 1) with color
        // (0.5, 0.5, 0.5, 0.5) gives (0.4, 0.2, 0.1, 0.5).
        setUniformVec4(1, getFloat(AttributeType.COLOR_R).getOutput(), getFloat(AttributeType.COLOR_G).getOutput(),
                getFloat(AttributeType.COLOR_B).getOutput(), getFloat(AttributeType.ALPHA).getOutput());
        mesh.draw();
        GLES30.glUseProgram(0);
    }
}
