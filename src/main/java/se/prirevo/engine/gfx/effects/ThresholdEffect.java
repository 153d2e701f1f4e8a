/*
 * Isolates bright regions by comparing the Euclidean length of each texel's rgb against the VALUE
 * attribute. That length runs from 0 up to about 1.732 for white.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES30;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Keeps the input pixels whose color magnitude exceeds the value; the rest become transparent.
 */
public class ThresholdEffect extends ShaderEffect {
    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uThreshold;\n" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "vec4 c = texture(uTexture, vTexCoords);\n" +
            "color = length(c.rgb) > uThreshold ? c : vec4(0.0);\n" +
            "}";

    public ThresholdEffect() {
        putFloat(new FloatAttribute(AttributeType.VALUE, 0.5f));
        addUniform("uTexture");
        addUniform("uThreshold");
    }

    @Override
    public void prepare(RenderContext context) {
        prepareQuad(context, fragmentShader);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        useProgram(chain, 1);
        // Index 1 is uThreshold. The test is strict: at the default of 0.5, gray 0.3 (length about
        // 0.52) is kept, while gray 0.25 (about 0.43) becomes fully transparent, alpha included.
        setUniformFloat(1, getFloat(AttributeType.VALUE).getOutput());
        mesh.draw();
        GLES30.glUseProgram(0);
    }
}
