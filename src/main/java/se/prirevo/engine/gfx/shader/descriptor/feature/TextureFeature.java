/*
 * Samples a texture at vTexCoords into a vec4 named texture<suffix> and exposes that name as the
 * color expression. It needs one texture unit from assignUnits and has no vertex code. Its
 * TextureBinder binds the texture to that unit once the texture attribute yields one, and notifies
 * the owner when the texture first becomes available.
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

public class TextureFeature extends Feature {
    /**
     * Must be set by assignUnits before createNode copies it into the binder.
     */
    private int unit;

    public TextureFeature(ApplyMode mode) {
        super(mode);
    }

    @Override
    public void assignUnits(int[] units) {
        unit = units[0];
    }

    @Override
    public ShaderNode createNode() {
        return new TextureBinder(suffix, attributes, unit);
    }

    @Override
    public String getFragmentHeader() {
        return "uniform sampler2D uTexture" + suffix + ";\n";
    }

    @Override
    public String getFragmentBody() {
        // Reads vTexCoords, so the shader must declare that varying.
        return "  vec4 texture" + suffix + " = texture2D(uTexture" + suffix + ", vTexCoords);\n";
    }

    @Override
    public String getExpression(boolean withOperator) {
        String value = "texture" + suffix;
        // Example: suffix "_0_1" gives "texture_0_1", prefixed by the mode's operator when
        // withOperator is set.
        return withOperator ? mode.operator + value : value;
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

    private static class TextureBinder extends ShaderNode {
        private GlTexture texture;
        private final int unit;

        TextureBinder(String suffix, AttributeSet attrs, int unit) {
            super(suffix, attrs);
            this.unit = unit;
        }

        @Override
        public void attach(TextureManager textureManager, RenderCallback owner) {
            super.attach(textureManager, owner);
            TextureAttribute tex = getTexture(AttributeType.TEXTURE);
            texture = tex.getOutput();
            // If the texture already exists the owner is told at once; otherwise isReady stays
            // false until onTextureChanged provides one.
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
        public void onTextureChanged(AttributeType attribute, GlTexture output) {
            super.onTextureChanged(attribute, output);
            // Only the first texture triggers notifyOwner; later ones replace it without
            // notifying.
            boolean needsReattach = texture == null;
            texture = output;
            if (needsReattach) {
                notifyOwner();
            }
        }

        @Override
        public void applyUniforms(int program, RenderStack stack) {
            int textureHandle = GLES20.glGetUniformLocation(program, "uTexture" + baseName);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            // Reads texture.textureId, so texture must be non-null when uniforms are applied.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
            GLES20.glUniform1i(textureHandle, unit);
        }
    }
}
