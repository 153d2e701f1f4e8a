/*
 * Feature that outputs 1.0 for fragments whose angle around the shape center lies within a
 * start-to-stop arc and 0.0 elsewhere, and that value joins the fragment color by the mode's
 * operator. The vertex stage passes each position, offset by a corner uniform, as a varying. The
 * fragment stage turns that into an angle, and the node converts the START and END attributes from
 * degrees to radians for the angle uniforms.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.utils.Vector2f;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform2f;

/**
 * Limits the visible render area to an arc between a start and a stop angle.
 */
public class ShapeFeature extends Feature {

    public ShapeFeature(ApplyMode mode) {
        super(mode);

        // The node from createNode receives this attribute set and reads START and END from it
        // when applying uniforms.
        attributes.putFloat(new FloatAttribute(AttributeType.START, 0f));
        attributes.putFloat(new FloatAttribute(AttributeType.END, 0f));
    }

    @Override
    public String getExpression(boolean addOperator) {
        final String e = "shape" + suffix;
        return addOperator ? (mode.operator + e) : e;
    }

    /**
     * Computes the angle of the fragment around the shape center over the full circle,
     * using acos of the normalized y offset plus an offset depending on the side.
     *
     * If the stop angle is smaller than the start angle, the range wraps around.
     */
    @Override
    public String getFragmentBody() {
        final String s = suffix;
        // Traced values: offset (0, 1) gives acos(1) + pi = pi, (1, 0) gives pi/2 + pi = 3pi/2,
        // (0, -1) gives 2pi, and (-1, 0) flips y and drops the offset, giving pi/2. So x >= 0
        // covers pi to 2pi and x < 0 covers 0 to pi. With start 300 and stop 60 degrees the stop
        // is smaller, so angles up to 1.047 or from 5.236 radians are kept.
        return "  vec2 fromShapeCenter" + s + " = normalize(vShapeCoords" + s + " - vec2(0.5));\n"
                + "  float rightSideOffset" + s + " = 3.1415927;\n"
                + "  if (fromShapeCenter" + s + ".x < 0.0) {\n"
                + "    fromShapeCenter" + s + ".y *= -1.0;\n"
                + "    rightSideOffset" + s + " = 0.0;\n"
                + "  }\n"
                + "  float angle" + s + " = acos(fromShapeCenter" + s + ".y) + rightSideOffset" + s + ";\n"
                + "  float shape" + s + " = 0.0;\n"
                + "  if (uStopAngle" + s + " < uStartAngle" + s + ") {\n"
                + "    if (angle" + s + " <= uStopAngle" + s + " || angle" + s + " >= uStartAngle" + s + ") {\n"
                + "      shape" + s + " = 1.0;\n"
                + "    }\n"
                + "  } else {\n"
                + "    if (angle" + s + " <= uStopAngle" + s + " && angle" + s + " >= uStartAngle" + s + ") {\n"
                + "      shape" + s + " = 1.0;\n"
                + "    }\n"
                + "  }\n";
    }

    @Override
    public String getFragmentHeader() {
        final String s = suffix;
        return "uniform float uStartAngle" + s + ";\n"
                + "uniform float uStopAngle" + s + ";\n"
                + "varying vec2 vShapeCoords" + s + ";\n";
    }

    @Override
    public int getTextureCount() {
        return 0;
    }

    @Override
    public String getVertexBody() {
        return "  vShapeCoords" + suffix + " = aCoords.xy - uShapeCorner" + suffix + ";\n";
    }

    @Override
    public String getVertexHeader() {
        return "uniform vec2 uShapeCorner" + suffix + ";\n"
                + "varying vec2 vShapeCoords" + suffix + ";\n";
    }

    @Override
    public ShaderNode createNode() {
        return new ShapeUniforms(suffix, attributes);
    }

    /**
     * Returning true makes FeatureShaderSource switch the whole fragment shader to highp float.
     */
    @Override
    public boolean requiresLighting() {
        return true;
    }

    private static class ShapeUniforms extends ShaderNode {

        /**
         * Sent as uShapeCorner, which the vertex body subtracts from aCoords.xy.
         */
        private Vector2f center = new Vector2f(-0.5f);

        ShapeUniforms(String suffix, AttributeSet attributes) {
            super(suffix, attributes);
        }

        @Override
        public void applyUniforms(int program, RenderStack r) {
            super.applyUniforms(program, r);

            final int handle = glGetUniformLocation(program, "uShapeCorner" + baseName);
            glUniform2f(handle, center.x, center.y);

            // Apply start and stop angles
            float startAngle = getFloat(AttributeType.START).getOutput() % 360.0f;
            float stopAngle = getFloat(AttributeType.END).getOutput() % 360.0f;

            final int startHandle = glGetUniformLocation(program, "uStartAngle" + baseName);
            final int stopHandle = glGetUniformLocation(program, "uStopAngle" + baseName);

            // Degrees become radians because the shader compares them with acos results. The %
            // above keeps the sign, so 450 becomes 90 while -90 stays -90.
            glUniform1f(startHandle, (float) Math.toRadians(startAngle));
            glUniform1f(stopHandle, (float) Math.toRadians(stopAngle));
        }
    }
}
