/*
 * Feature that blends two colors across the quad along texture x or y and joins the result onto
 * the fragment color. Colors are collected with addColor, then createNode hands them to a node
 * that uploads both as vec4 uniforms. The fragment body computes the blended vec4 under a suffixed
 * name that getExpression refers to.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.prirevo.RenderStack;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform4f;

/**
 * Applies a linear gradient between a start and an end color.
 *
 */
public class GradientFeature extends Feature {

    /**
     * Which vTexCoords component drives the blend; any value but VERTICAL uses x.
     */
    private final GradientType direction;
    private ColorAttributeSet startColor, endColor;

    public GradientFeature(ApplyMode mode, GradientType direction) {
        super(mode);
        this.direction = direction;
    }

    /**
     * The first call sets the start color and the second the end color; later calls are ignored.
     */
    public void addColor(ColorAttributeSet color) {
        if (startColor == null) {
            startColor = color;
        } else if (endColor == null) {
            endColor = color;
        }
    }

    @Override
    public ShaderNode createNode() {
        // Both colors are taken here, so addColor must have run twice before this, as the node's
        // applyUniforms reads both.
        return new GradientUniforms(suffix, attributes, startColor, endColor);
    }

    @Override
    public String getExpression(boolean addOperator) {
        final String e = "gradient" + suffix;
        return addOperator ? (mode.operator + e) : e;
    }

    @Override
    public String getFragmentBody() {
        // For suffix "1" and VERTICAL this gives "vec4 gradient1 = uStartColor1 * (1.0 -
        // vTexCoords.y) + uEndColor1 * vTexCoords.y;", so at y = 0.25 the output is 75% start
        // color and 25% end color.
        final String s = suffix, startName = "uStartColor" + s, endName = "uEndColor" + s;
        String body = "  vec4 gradient" + s + " = ";
        switch (direction) {
            case VERTICAL:
                body += startName + " * (1.0 - vTexCoords.y) + "
                        + endName + " * vTexCoords.y";
                break;
            case HORIZONTAL:
            default:
                body += startName + " * (1.0 - vTexCoords.x) + "
                        + endName + " * vTexCoords.x";
                break;
        }
        return body + ";\n";
    }

    @Override
    public String getFragmentHeader() {
        final String s = suffix;
        return "uniform vec4 uStartColor" + s + ";\n"
                + "uniform vec4 uEndColor" + s + ";\n";
    }

    @Override
    public int getTextureCount() {
        return 0;
    }

    @Override
    public String getVertexBody() {
        return "";
    }

    @Override
    public String getVertexHeader() {
        return "";
    }

    private static class GradientUniforms extends ShaderNode {

        private ColorAttributeSet startColor, endColor;

        GradientUniforms(String suffix, AttributeSet attributes,
                             ColorAttributeSet startColor, ColorAttributeSet endColor) {
            super(suffix, attributes);
            this.startColor = startColor;
            this.endColor = endColor;
        }

        @Override
        public void applyUniforms(int program, RenderStack r) {
            super.applyUniforms(program, r);

            // Both names must match the uniforms that getFragmentHeader declares with the suffix.
            final int startHandle = glGetUniformLocation(program, "uStartColor" + baseName);
            final float[] start = startColor.getRgba();
            glUniform4f(startHandle, start[0], start[1], start[2], start[3]);

            final int stopHandle = glGetUniformLocation(program, "uEndColor" + baseName);
            final float[] stop = endColor.getRgba();
            glUniform4f(stopHandle, stop[0], stop[1], stop[2], stop[3]);
        }
    }
}
