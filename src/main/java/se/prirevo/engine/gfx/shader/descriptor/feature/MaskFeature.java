/*
 * Samples the red channel of a mask texture into a float named mask<suffix> and exposes that name
 * as the color expression. The vertex stage maps each vertex's xy into mask coordinates from a
 * corner, a size and a rotation about the mask center. MaskBinder supplies these from the texture
 * size, the layout height and the X, Y and ROTATION attributes. The feature uses one texture unit
 * from assignUnits, and its node is not ready until a texture is known.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import android.opengl.GLES20;

import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.TextureAttribute;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.gfx.texture.GlTexture;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.utils.Vector2f;

public class MaskFeature extends Feature {
    /**
     * Set by assignUnits; it must be assigned before createNode copies it into the binder.
     */
    private int unit;

    public MaskFeature(ApplyMode mode) {
        super(mode);
        // X, Y and ROTATION start at 0, so the mask is neither shifted nor rotated until those
        // attributes change.
        Float zero = 0f;
        attributes.putFloat(new FloatAttribute(AttributeType.X, zero));
        attributes.putFloat(new FloatAttribute(AttributeType.Y, zero));
        attributes.putFloat(new FloatAttribute(AttributeType.ROTATION, zero));
    }

    @Override
    public void assignUnits(int[] units) {
        unit = units[0];
    }

    @Override
    public ShaderNode createNode() {
        return new MaskBinder(suffix, attributes, unit);
    }

    @Override
    public String getFragmentHeader() {
        return "uniform sampler2D uMaskTexture" + suffix + ";\nvarying vec2 vMaskCoords" + suffix +
               ";\n";
    }

    @Override
    public String getExpression(boolean withOperator) {
        // A float, unlike TextureFeature's vec4; the mode's operator decides how it combines with
        // its neighbours.
        String value = "mask" + suffix;
        return withOperator ? mode.operator + value : value;
    }

    @Override
    public String getFragmentBody() {
        // Only the red channel is used.
        return "  float mask" + suffix + " = texture2D(uMaskTexture" + suffix + ", vMaskCoords" +
               suffix + ").r;\n";
    }

    @Override
    public int getTextureCount() {
        return 1;
    }

    @Override
    public String getVertexHeader() {
        return "uniform vec2 uMaskCorner" + suffix + ";\nuniform vec2 uMaskSize" + suffix +
               ";\nuniform float uRotation" + suffix + ";\nvarying vec2 vMaskCoords" + suffix +
               ";\n";
    }

    @Override
    public String getVertexBody() {
        // Coordinates are first made relative to the mask, running 0 to 1 across it, then centered
        // to -0.5..0.5, rotated by uRotation and shifted back by 0.5. Example: a vertex at the
        // mask center becomes (0,0) after centering and ends at (0.5, 0.5) for any angle.
        return "  vec2 origMaskCoords" + suffix + " = (aCoords.xy - uMaskCorner" + suffix + ") / " +
               "uMaskSize" + suffix + ";\n  origMaskCoords" + suffix + " -= vec2(0.5);" +
               "  float cos" + suffix + " = cos(uRotation" + suffix + ");" +
               "  float sin" + suffix + " = sin(uRotation" + suffix + ");" +
               "  vMaskCoords" + suffix + " = vec2(cos" + suffix + " * origMaskCoords" +
               suffix + ".x - sin" + suffix + " * origMaskCoords" + suffix + ".y + 0.5, sin" +
               suffix + " * origMaskCoords" + suffix + ".x + cos" + suffix + " * origMaskCoords" +
               suffix + ".y + 0.5);\n";
    }

    private static class MaskBinder extends ShaderNode {
        /**
         * Null until the texture attribute yields one; isReady stays false meanwhile.
         */
        private GlTexture texture;
        /**
         * These initial values hold until applyLayoutSize recomputes them from the texture
         * size.
         */
        private Vector2f maskSize = new Vector2f(1);
        /**
         * With size 1 and corner -0.5, the default mask is 1 by 1 and centered on the origin
         * before X and Y are added.
         */
        private Vector2f maskOffset = new Vector2f(-0.5f);
        private final int unit;

        MaskBinder(String suffix, AttributeSet attrs, int unit) {
            super(suffix, attrs);
            this.unit = unit;
        }

        @Override
        public void attach(TextureManager textureManager, RenderCallback owner) {
            super.attach(textureManager, owner);
            // notifyOwner is called here only if a texture already exists; otherwise readiness
            // waits for onTextureChanged.
            TextureAttribute tex = getTexture(AttributeType.TEXTURE);
            texture = tex.getOutput();
            if (texture != null) {
                notifyOwner();
            } else {
                tex.setBinder(textureManager);
            }
        }

        @Override
        protected boolean isReady() {
            return super.isReady() && texture != null;
        }

        @Override
        public void applyLayoutSize(float[] size) {
            super.applyLayoutSize(size);
            // The size is the texture's width and height scaled by the layout height, size[1]. It
            // dereferences texture, so a texture must be known.
            maskSize = new Vector2f(texture.width, texture.height).multiply(size[1]);
            // Example: a 64 by 32 texture with layout height 2 gives a mask size of 128 by 64; the
            // offset is derived from that size.
            maskOffset = maskSize.multiply(-0.5f);
        }

        @Override
        public void onTextureChanged(AttributeType attribute, GlTexture output) {
            super.onTextureChanged(attribute, output);
            // Only the first texture triggers notifyOwner. Later ones just replace the texture
            // used by the next applyUniforms.
            if (texture == null) {
                texture = output;
                notifyOwner();
            } else {
                texture = output;
            }
        }

        @Override
        public void applyUniforms(int program, RenderStack stack) {
            int textureHandle = GLES20.glGetUniformLocation(program, "uMaskTexture" + baseName);
            // texture must be non-null here, because its id is read to bind it to the assigned
            // unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
            GLES20.glUniform1i(textureHandle, unit);
            float diffX = getFloat(AttributeType.X).getOutput();
            float diffY = getFloat(AttributeType.Y).getOutput();
            int offset = GLES20.glGetUniformLocation(program, "uMaskCorner" + baseName);
            // The corner moves by the X and Y attribute values, which shifts the mask without
            // changing its size.
            GLES20.glUniform2f(offset, maskOffset.x + diffX, maskOffset.y + diffY);
            offset = GLES20.glGetUniformLocation(program, "uMaskSize" + baseName);
            GLES20.glUniform2f(offset, maskSize.x, maskSize.y);
            // The ROTATION attribute is in degrees; the shader's cos and sin take radians.
            float rotation = (float) Math.toRadians(getFloat(AttributeType.ROTATION).getOutput());
            offset = GLES20.glGetUniformLocation(program, "uRotation" + baseName);
            GLES20.glUniform1f(offset, rotation);
        }
    }
}
