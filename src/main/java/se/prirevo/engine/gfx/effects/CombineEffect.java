package se.prirevo.engine.gfx.effects;

import android.opengl.GLES30;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.Primitive;
import se.prirevo.engine.gfx.shader.program.StaticShaderSource;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Multiplies the two inputs.
 */
public class CombineEffect extends ShaderEffect {
    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uOther;\n" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "color = texture(uTexture, vTexCoords) * texture(uOther, vTexCoords);\n" +
            "}";

    public CombineEffect() {
        addUniform("uTexture");
        addUniform("uOther");
    }

    @Override
    public void prepare(RenderContext context) {
        context.shaders.enqueue(new StaticShaderSource(QUAD_VERTEX_SHADER, fragmentShader), this);
        context.mesh.request(Primitive.createQuad(), this);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        GLES30.glUseProgram(program.getProgram());
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        getBuffer(chain, 0).bindTexture();
        setUniformInt(0, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        getBuffer(chain, 1).bindTexture();
        setUniformInt(1, 1);
        mesh.draw();
        GLES30.glUseProgram(0);
    }
}
