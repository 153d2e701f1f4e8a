/*
 * A single full-screen pass that shades a normal-map input with one directional light. The
 * fragment shader samples input 0 as normals and multiplies a uniform color by the dot product of
 * the normalized light direction with that normal. The light direction comes from the X, Y and Z
 * float attributes and the color from the color and alpha attributes, all read again on every
 * apply.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES20;

import se.prirevo.engine.gfx.FrameBuffer;
import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.prirevo.RenderStack;

public class LightingEffect extends ShaderEffect {
    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uNormal;" +
            "uniform vec3 uLightDir;" +
            "uniform vec4 uColor;" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "vec3 normal = normalize(texture(uNormal, vTexCoords)).xyz;" +
            "color = uColor * dot(normalize(uLightDir), normal);\n" +
            "}";

    /**
     * Defaults give a light along +Z and opaque white; uniforms are registered in the order
     * uNormal, uLightDir, uColor, which are the indices 0, 1 and 2 used in apply.
     */
    public LightingEffect() {
        putFloat(new FloatAttribute(AttributeType.X, 0f));
        putFloat(new FloatAttribute(AttributeType.Y, 0f));
        putFloat(new FloatAttribute(AttributeType.Z, 1f));
        putFloat(new FloatAttribute(AttributeType.COLOR_R, 1f));
        putFloat(new FloatAttribute(AttributeType.COLOR_B, 1f));
        putFloat(new FloatAttribute(AttributeType.COLOR_G, 1f));
        putFloat(new FloatAttribute(AttributeType.ALPHA, 1f));
        addUniform("uNormal");
        addUniform("uLightDir");
        addUniform("uColor");
    }

    @Override
    public void prepare(RenderContext context) {
        prepareQuad(context, fragmentShader);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        FrameBuffer frameBuffer = getBuffer(chain, 0);
        GLES20.glUseProgram(program.getProgram());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        frameBuffer.bindTexture();
        // Points the sampler uNormal at texture unit 0, where input 0 was just bound.
        setUniformInt(0, 0);
        setUniformVec3(1, getFloat(AttributeType.X).getOutput(), getFloat(AttributeType.Y).getOutput(), getFloat(AttributeType.Z).getOutput());
        setUniformVec4(2, getFloat(AttributeType.COLOR_R).getOutput(), getFloat(AttributeType.COLOR_G).getOutput(), getFloat(AttributeType.COLOR_B).getOutput(), getFloat(AttributeType.ALPHA).getOutput());
        mesh.draw();
        GLES20.glUseProgram(0);
    }
}
