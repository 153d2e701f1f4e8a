/*
 * A full-screen pass that adds a second input on top of the first. Each pixel is the base texture
 * plus the overlay texture scaled by a factor, with all four channels summed, so a factor of 0
 * leaves the base unchanged and 1 adds the overlay in full. The factor is the VALUE float
 * attribute, which defaults to 1.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES30;

import se.prirevo.engine.gfx.FrameBuffer;
import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.prirevo.RenderStack;

public class TextureOverlayEffect extends ShaderEffect {
    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uTexture;" +
            "uniform sampler2D uOverlay;" +
            "uniform float uFactor;" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "color = texture(uTexture, vTexCoords) + texture(uOverlay, vTexCoords) * uFactor;\n" +
            "}";

    public TextureOverlayEffect() {
        putFloat(new FloatAttribute(AttributeType.VALUE, 1f));
        addUniform("uTexture");
        addUniform("uOverlay");
        addUniform("uFactor");
    }

    @Override
    public void prepare(RenderContext context) {
        prepareQuad(context, fragmentShader);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        // Input 0 is the base and input 1 the overlay, bound to texture units 0 and 1 and to
        // uniform indices 0 and 1; uFactor is index 2.
        FrameBuffer frameBuffer = getBuffer(chain, 0);
        FrameBuffer overlay = getBuffer(chain, 1);
        GLES30.glUseProgram(program.getProgram());
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        frameBuffer.bindTexture();
        setUniformInt(0, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        overlay.bindTexture();
        setUniformInt(1, 1);
        setUniformFloat(2, getFloat(AttributeType.VALUE).getOutput());
        mesh.draw();
        GLES30.glUseProgram(0);
    }
}
