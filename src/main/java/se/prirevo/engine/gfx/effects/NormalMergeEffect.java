/*
 * Decodes each texel of both normal maps from the range 0 to 1 into a vector from -1 to 1, adds
 * the two vectors, renormalizes the sum and encodes it back. The output alpha is always 1.
 */
package se.prirevo.engine.gfx.effects;

import android.opengl.GLES30;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.prirevo.RenderStack;

/**
 * Merges two normal maps into the normalized sum of their normals.
 */
public class NormalMergeEffect extends ShaderEffect {
    private static final String fragmentShader = "" +
            "#version 300 es\n" +
            "precision highp float;\n" +
            "uniform sampler2D uNormal0;\n" +
            "uniform sampler2D uNormal1;\n" +
            "in vec2 vTexCoords;\n" +
            "out vec4 color;\n" +
            "void main() {\n" +
            "vec3 n0 = texture(uNormal0, vTexCoords).xyz * 2.0 - 1.0;\n" +
            "vec3 n1 = texture(uNormal1, vTexCoords).xyz * 2.0 - 1.0;\n" +
            "color = vec4(normalize(n0 + n1) * 0.5 + 0.5, 1.0);\n" +
            "}";

    public NormalMergeEffect() {
        addUniform("uNormal0");
        addUniform("uNormal1");
    }

    @Override
    public void prepare(RenderContext context) {
        prepareQuad(context, fragmentShader);
    }

    @Override
    public void apply(EffectChain chain, RenderStack stack) {
        // Both samplers are inputs. Example: two flat texels (0.5, 0.5, 1) each decode to (0, 0,
        // 1), sum to (0, 0, 2) and encode back to (0.5, 0.5, 1), so flat plus flat stays flat.
        useProgram(chain, 2);
        mesh.draw();
        GLES30.glUseProgram(0);
    }
}
