/*
 * Feature that joins a single RGBA uniform onto the fragment color; the uniform is declared in the
 * fragment header, and the node uploads the color from a ColorAttributeSet each time uniforms are
 * applied.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.prirevo.RenderStack;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform4f;

/**
 * Applies a uniform color to the output.
 *
 */
public class ColorFeature extends Feature {

    private ColorAttributeSet color;

    public ColorFeature(ApplyMode mode, ColorAttributeSet color) {
        super(mode);

        this.color = color;
    }

    @Override
    public String getExpression(boolean addOperator) {
        // With suffix "0" and MULTIPLY this yields " * uColor0" for the gl_FragColor expression,
        // or "uColor0" without the operator.
        final String e = "uColor" + suffix;
        return addOperator ? (mode.operator + e) : e;
    }

    @Override
    public String getFragmentBody() {
        // No body is needed, because the uniform is used directly in the expression.
        return "";
    }

    @Override
    public String getFragmentHeader() {
        return "uniform vec4 uColor" + suffix + ";\n";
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

    @Override
    public ShaderNode createNode() {
        return new ColorUniforms(suffix, attributes, color);
    }

    private static class ColorUniforms extends ShaderNode {

        private ColorAttributeSet color;

        ColorUniforms(String suffix, AttributeSet attributes, ColorAttributeSet color) {
            super(suffix, attributes);
            this.color = color;
        }

        @Override
        public void applyUniforms(int program, RenderStack r) {
            super.applyUniforms(program, r);

            // The name must match the one getFragmentHeader declares with the suffix, or the
            // lookup returns -1 and the upload is ignored.
            final int colorHandle = glGetUniformLocation(program, "uColor" + baseName);
            final float[] rgba = color.getRgba();
            glUniform4f(colorHandle, rgba[0], rgba[1], rgba[2], rgba[3]);
        }
    }
}
