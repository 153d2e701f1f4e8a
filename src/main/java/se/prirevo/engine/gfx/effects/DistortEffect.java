/*
 * Offsets each texture lookup into the first input by a vector read from the red and green
 * channels of the second input, scaled by the VALUE attribute.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES30;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Shifts the input by the second input read as a displacement map, scaled by the value.
 */
public class DistortEffect extends ShaderEffect {
    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uDisplacement;\n" +
            "uniform float uStrength;\n" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "vec2 shift = (texture(uDisplacement, vTexCoords).rg * 2.0 - 1.0) * uStrength;\n" +
            "color = texture(uTexture, vTexCoords + shift);\n" +
            "}";

    public DistortEffect() {
        putFloat(new FloatAttribute(AttributeType.VALUE, 0.05f));
        addUniform("uTexture");
        addUniform("uDisplacement");
        addUniform("uStrength");
    }

    @Override
    public void prepare(RenderContext context) {
        prepareQuad(context, fragmentShader);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        useProgram(chain, 2);
        // Index 2 is uStrength, after the two samplers. The map's range of 0 to 1 becomes -1 to 1,
        // so mid gray (0.5) leaves a pixel in place. Red 0.75 at strength 0.05 shifts the lookup
        // by 0.025 in u, one fortieth of the width.
        setUniformFloat(2, getFloat(AttributeType.VALUE).getOutput());
        mesh.draw();
        GLES30.glUseProgram(0);
    }
}
