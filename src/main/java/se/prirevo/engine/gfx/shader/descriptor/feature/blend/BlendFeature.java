/*
 * Builds the shared part of a two-texture blend shader feature and the runtime node that feeds it.
 * The fragment header declares two sampler uniforms and one float uniform whose names all end with
 * the feature's suffix, and subclasses write the GLSL expression that combines them.
 * TextureBlendNode holds the two GlTextures and the delta value, updates them as its copied
 * attributes change, tells its owner once both textures are present, and binds them to their
 * texture units on every applyUniforms. assignUnits has to run before a subclass's createNode,
 * because the node keeps the unit numbers it was built with.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature.blend;

import android.opengl.GLES20;

import se.prirevo.engine.gfx.RenderCallback;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.TextureAttribute;
import se.prirevo.engine.gfx.shader.descriptor.feature.ApplyMode;
import se.prirevo.engine.gfx.shader.descriptor.feature.Feature;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.gfx.texture.GlTexture;
import se.prirevo.engine.gfx.texture.TextureManager;
import se.prirevo.engine.prirevo.RenderStack;

public abstract class BlendFeature extends Feature {

    /**
     * Units stay 0 and 1 until assignUnits runs, and createNode copies the current values, so
     * assign units first.
     */
    protected int unit0 = 0;
    protected int unit1 = 1;

    public BlendFeature(ApplyMode applyMode) {
        super(applyMode);
        // Inside a gallery the sequence sets both textures and the delta, so they must exist.
        attributes.putTexture(new TextureAttribute(AttributeType.TEXTURE, null));
        attributes.putTexture(new TextureAttribute(AttributeType.TEXTURE1, null));
        // VALUE starts at 0, and in both subclasses' expressions a delta of 0 shows only the first
        // texture.
        attributes.putFloat(new FloatAttribute(AttributeType.VALUE, 0f));
    }

    @Override
    public void assignUnits(int[] units) {
        // Only indices 0 and 1 are read: the first becomes the unit for texture0 and the second
        // the unit for texture1.
        unit0 = units[0];
        unit1 = units[1];
    }

    @Override
    public String getFragmentHeader() {
        // The three names share one suffix, so with suffix "3" the header declares uTexture3_0,
        // uTexture3_1 and uDelta3, and the subclass expressions and the node's uniform lookups use
        // the same names.
        return "uniform sampler2D " + texture0Name() + ";\n" +
                "uniform sampler2D " + texture1Name() + ";\n" +
                "uniform float " + deltaUniformName() + ";\n";
    }

    protected String deltaUniformName() {
        return "uDelta" + suffix;
    }

    protected String texture0Name() {
        return "uTexture" + suffix + "_0";
    }

    protected String texture1Name() {
        return "uTexture" + suffix + "_1";
    }

    @Override
    public int getTextureCount() {
        // Two units, one per sampler uniform declared in the header.
        return 2;
    }

    /**
     * Runtime state for one blend feature: the two textures, the delta and the fixed units they
     * are bound to.
     */
    public static class TextureBlendNode extends ShaderNode {

        private GlTexture texture0 = null;
        private GlTexture texture1 = null;
        private float delta = 0;

        private final int unit0;
        private final int unit1;

        public TextureBlendNode(String suffix, AttributeSet attributes, int unit0, int unit1) {
            super(suffix, attributes);
            this.unit0 = unit0;
            this.unit1 = unit1;
        }

        @Override
        public void attach(TextureManager textureManager, RenderCallback owner) {
            // The super call stores the owner and checks isReady, which is false while either
            // texture is still null, so no ready call is made here.
            super.attach(textureManager, owner);
            bindAttribute(AttributeType.TEXTURE, textureManager);
            bindAttribute(AttributeType.TEXTURE1, textureManager);
            // Delta is read after both bindings, so any setTextures call made during binding uses
            // the delta the node held before.
            delta = getFloat(AttributeType.VALUE).getOutput();
        }

        @Override
        protected boolean isReady() {
            return super.isReady() && texture0 != null && texture1 != null;
        }

        private void bindAttribute(AttributeType attributeType, TextureManager textureManager) {
            TextureAttribute attribute = getTexture(attributeType);
            GlTexture texture = attribute.getOutput();
            // A texture that has already resolved is applied at once; otherwise the texture
            // manager is set as the attribute's binder so the texture can arrive later through
            // onTextureChanged.
            if (texture != null) {
                onTextureChanged(attributeType, texture);
            } else {
                attribute.setBinder(textureManager);
            }
        }

        @Override
        public void onTextureChanged(AttributeType attributeType, GlTexture texture) {
            super.onTextureChanged(attributeType, texture);
            // Only the two blend slots are handled here; other attribute types go only to the
            // super call.
            if (attributeType == AttributeType.TEXTURE) {
                setTextures(texture, texture1, delta);
            } else if (attributeType == AttributeType.TEXTURE1) {
                setTextures(texture0, texture, delta);
            }
        }

        @Override
        public void onFloatChanged(AttributeType attributeType, Float value) {
            super.onFloatChanged(attributeType, value);
            // Every float change becomes the delta, whatever its attribute type.
            setTextures(texture0, texture1, value);
        }

        public void setTextures(GlTexture tex0, GlTexture tex1, float delta) {
            // Computed before the fields are replaced. When the first texture arrives the owner
            // check runs but isReady still fails, when the second arrives the check passes and
            // onReady fires, and later calls with both textures set do not notify.
            boolean notify = texture0 == null || texture1 == null;
            this.texture0 = tex0;
            this.texture1 = tex1;
            this.delta = delta;
            if (notify) {
                notifyOwner();
            }
        }

        @Override
        public void applyUniforms(int program, RenderStack renderStack) {
            // Nothing is bound and no uniform is set until both textures are present.
            if (texture0 != null && texture1 != null) {
                // baseName holds the suffix passed in by createNode, so this name matches
                // texture0Name in the header.
                int textureHandle0 = GLES20.glGetUniformLocation(program, "uTexture" + baseName + "_0");
                // The unit is an offset from GL_TEXTURE0, so unit0 = 2 activates GL_TEXTURE2, and
                // the sampler uniform is then set to 2 to read from it.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0.textureId);
                GLES20.glUniform1i(textureHandle0, unit0);

                int textureHandle1 = GLES20.glGetUniformLocation(program, "uTexture" + baseName + "_1");
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1.textureId);
                GLES20.glUniform1i(textureHandle1, unit1);

                // The delta uniform is set on every call, so a changed value reaches the shader on
                // the next draw.
                int deltaHandle = GLES20.glGetUniformLocation(program, "uDelta" + baseName);
                GLES20.glUniform1f(deltaHandle, delta);
            }
        }
    }
}
