/*
 * One pass of a separable blur. The shader takes nine taps along a single axis, and the center
 * weight plus twice each side weight sums to 1.0, so overall brightness is kept.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES30;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.utils.Direction;

/**
 * Blurs the input along one axis; the value is the radius in texels.
 */
public class BlurEffect extends ShaderEffect {
    private final boolean horizontal;

    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform vec2 uStep;\n" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "vec2 step = uStep / vec2(textureSize(uTexture, 0)) / 4.0;\n" +
            "float weights[5] = float[](0.2270, 0.1946, 0.1216, 0.0541, 0.0162);\n" +
            "color = texture(uTexture, vTexCoords) * weights[0];\n" +
            "for (int i = 1; i < 5; i++) {\n" +
            "color += texture(uTexture, vTexCoords + step * float(i)) * weights[i];\n" +
            "color += texture(uTexture, vTexCoords - step * float(i)) * weights[i];\n" +
            "}\n" +
            "}";

    public BlurEffect(Direction direction) {
        // Any direction for which isHorizontal is false blurs vertically.
        horizontal = Direction.isHorizontal(direction);
        // Because the shader divides the radius by 4, the default radius of 4 gives a step of
        // exactly one texel, with taps at 1, 2, 3 and 4 texels on either side. A radius of 8
        // spreads the taps to 2, 4, 6 and 8 texels.
        putFloat(new FloatAttribute(AttributeType.VALUE, 4f));
        // Uniform indices follow the order of the addUniform calls: 0 is the input sampler and 1
        // is the step vector.
        addUniform("uTexture");
        addUniform("uStep");
    }

    @Override
    public void prepare(RenderContext context) {
        prepareQuad(context, fragmentShader);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        useProgram(chain, 1);
        float radius = getFloat(AttributeType.VALUE).getOutput();
        // Only one component is non-zero, so sampling moves along a single axis; the shader turns
        // the texel radius into texture coordinates using the input's size.
        setUniformVec2(1, horizontal ? radius : 0f, horizontal ? 0f : radius);
        mesh.draw();
        GLES30.glUseProgram(0);
    }
}
