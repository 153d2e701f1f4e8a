/*
 * Normal-map child for LightingGroup. It declares a sampler and, through getNormalSample, supplies
 * a texture read at vTexCoords that LightingGroup sums into its normal. It adds no color
 * expression, fragment body or vertex code, uses mode ADD and one texture unit. Its binder binds
 * the texture once the texture attribute has one.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import android.opengl.GLES20;

import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.TextureAttribute;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.gfx.texture.GlTexture;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.RenderStack;

public class NormalMapFeature extends Feature {
    private int textureUnit;

    public NormalMapFeature() {
        super(ApplyMode.ADD);
    }

    @Override
    public void assignUnits(int[] units) {
        // Must run before createNode, which copies the unit into the binder.
        textureUnit = units[0];
    }

    @Override
    public ShaderNode createNode() {
        return new NormalMapBinder(suffix, attributes, textureUnit);
    }

    @Override
    public String getFragmentHeader() {
        return "uniform sampler2D uNormalMap" + suffix + ";\n";
    }

    public String getNormalSample() {
        // Returns the raw rgb in [0,1]; LightingGroup unpacks it as 2x-1.
        return "texture2D(uNormalMap" + suffix + ", vTexCoords).rgb";
    }

    @Override
    public String getExpression(boolean withOperator) {
        // Empty because LightingGroup consumes the sample and builds its own expression without
        // asking its children.
        return "";
    }

    @Override
    public String getFragmentBody() {
        return "";
    }

    @Override
    public int getTextureCount() {
        return 1;
    }

    @Override
    public String getVertexHeader() {
        return "";
    }

    @Override
    public String getVertexBody() {
        return "";
    }

    private static class NormalMapBinder extends ShaderNode {
        private GlTexture texture;
        private final int unit;

        NormalMapBinder(String suffix, AttributeSet attrs, int unit) {
            super(suffix, attrs);
            this.unit = unit;
        }

        @Override
        public void attach(TextureManager textureManager, RenderCallback owner) {
            super.attach(textureManager, owner);
            TextureAttribute texAttr = getTexture(AttributeType.TEXTURE);
            texture = texAttr.getOutput();
            if (texture != null) {
                notifyOwner();
            } else {
                texAttr.setBinder(textureManager);
            }
        }

        @Override
        protected boolean isReady() {
            return super.isReady() && texture != null;
        }

        @Override
        public void onTextureChanged(AttributeType attribute, GlTexture output) {
            super.onTextureChanged(attribute, output);
            // The owner is notified only when the first texture arrives; later changes just
            // replace it.
            boolean needsReattach = texture == null;
            texture = output;
            if (needsReattach) {
                notifyOwner();
            }
        }

        @Override
        public void applyUniforms(int program, RenderStack stack) {
            int uniformId = GLES20.glGetUniformLocation(program, "uNormalMap" + baseName);
            // texture must be non-null here, since its id is read.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
            GLES20.glUniform1i(uniformId, unit);
        }
    }
}
