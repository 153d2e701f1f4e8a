/*
 * Builds one vertex and one fragment shader from an ordered list of features. add gives each
 * feature its texture units and a suffix equal to its index, which keeps uniform names distinct.
 * The sources then splice each feature's headers, bodies and expressions in that same order, and
 * createNodes makes one uniform node per feature for each task.
 */
package se.prirevo.engine.gfx.shader.program;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.prirevo.engine.gfx.shader.descriptor.feature.Feature;
import se.prirevo.engine.gfx.shader.descriptor.feature.FeatureContainer;
import se.prirevo.engine.gfx.shader.node.ShaderNode;

/**
 * Program factory to combine various features into one shader.
 *
 */
public class FeatureShaderSource extends ShaderSource implements FeatureContainer {

    private final List<Feature> features = new ArrayList<>();
    private final Set<String> extensions = new HashSet<>();
    private int nextTextureUnit = 1;
    private boolean highPrecision = false;

    @Override
    public int getKey() {
        // The key depends on order: with feature keys a then b it is 31 * (31 * 7 + a) + b = 6727
        // + 31a + b, and with no features it is 7.
        int c = 7;
        for (Feature f : features) {
            c = (31 * c) + f.computeKey();
        }
        return c;
    }

    @Override
    public String getFragmentSource() {
        final StringBuilder sb = new StringBuilder();

        // The #extension lines go first because GLSL ES accepts them only before other code.
        for (String ext : extensions) {
            sb.append("#extension ").append(ext).append(" : enable\n");
        }

        sb.append(highPrecision ? "precision highp float;\n" : "precision mediump float;\n");

        sb.append("varying vec2 vTexCoords;\nvarying vec4 vColor;\n");

        for (Feature f : features) {
            sb.append(f.getFragmentHeader());
        }

        sb.append("void main() {\n");

        for (Feature f : features) {
            sb.append(f.getFragmentBody());
        }

        sb.append("  gl_FragColor = vColor");
        // The operators are not grouped, so normal precedence applies: MULTIPLY color then ADD
        // gradient gives vColor * uColor0 + gradient1, which adds the gradient after the multiply.
        for (Feature f : features) {
            sb.append(f.getExpression(true));
        }
        sb.append(";\n");

        sb.append("}");

        return sb.toString();
    }

    @Override
    public String getVertexSource() {
        final StringBuilder sb = new StringBuilder("uniform mat4 uMVPMatrix;\nattribute vec4 aCoords;\nattribute vec2 aTexCoords;\nattribute vec3 aColor;\nattribute float aAlpha;\nvarying vec2 vTexCoords;\nvarying vec4 vColor;\n");

        for (Feature f : features) {
            sb.append(f.getVertexHeader());
        }

        sb.append("void main() {\n");

        sb.append("  vTexCoords = aTexCoords;\n  vColor = vec4(aColor, 1.0) * aAlpha;\n");

        for (Feature f : features) {
            sb.append(f.getVertexBody());
        }

        sb.append("  gl_Position = uMVPMatrix * vec4(aCoords.xyz");
        for (Feature f : features) {
            sb.append(f.getPositionOffset());
        }
        sb.append(", aCoords.w);\n");

        sb.append("}");

        return sb.toString();
    }

    public List<ShaderNode> createNodes() {
        final List<ShaderNode> result = new ArrayList<>();
        for (Feature f : features) {
            result.add(f.createNode());
        }
        return result;
    }

    /**
     * Must be called before the sources are read, since it sets the suffix and units they use.
     * Texture units start at 1, so a first feature with two textures gets 1 and 2, and the next
     * one starts at 3.
     */
    @Override
    public void add(Feature feature) {
        final int textureCount = feature.getTextureCount();
        if (textureCount > 0) {
            final int[] units = new int[textureCount];
            for (int i = 0; i < textureCount; i++) {
                units[i] = nextTextureUnit++;
            }
            feature.assignUnits(units);
        }

        extensions.addAll(feature.getExtensions());

        if (!highPrecision && feature.requiresLighting()) {
            highPrecision = true;
        }

        feature.setSuffix(String.valueOf(features.size()));

        features.add(feature);
    }
}
