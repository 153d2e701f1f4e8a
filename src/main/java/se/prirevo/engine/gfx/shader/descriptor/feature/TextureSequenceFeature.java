/*
 * Feature group that shows a cycle of textures, cross-fading from one to the next as its VALUE
 * attribute moves. Its node is a composite of the child features' nodes. When VALUE changes, the
 * node picks the current and next texture and the fraction between them, then sets these on each
 * texture-blend child.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.engine.gfx.geometry.attribute.Attribute;
import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.attribute.transform.Mode;
import se.prirevo.engine.gfx.shader.descriptor.feature.blend.BlendFeature.TextureBlendNode;
import se.prirevo.engine.gfx.shader.node.CompositeShaderNode;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.gfx.texture.TextureKey;

/**
 * Steps through a sequence of textures, blending each texture with the next one
 * by the fractional part of the value attribute.
 *
 */
public class TextureSequenceFeature extends FeatureGroup {

    /**
     * Shared by reference with each TextureSequenceUniforms, so textures added after createNode
     * are still seen.
     */
    private List<TextureKey> textures = new ArrayList<>();

    public TextureSequenceFeature(ApplyMode mode, boolean clamp) {
        super(mode, clamp);

        // At the starting value 0 the first texture is current with a blend fraction of 0.
        getAttributes().putFloat(new FloatAttribute(AttributeType.VALUE, 0f));
    }

    public void addTexture(TextureKey texture) {
        textures.add(texture);
    }

    @Override
    public ShaderNode createNode() {
        // Child nodes are added to the composite; addChild records the blend nodes so that value
        // changes can drive them.
        TextureSequenceUniforms composite = new TextureSequenceUniforms(suffix, attributes, textures);
        for (Feature f : features) {
            composite.addChild(f.createNode());
        }
        return composite;
    }

    private static class TextureSequenceUniforms extends CompositeShaderNode {

        private final List<TextureKey> textures;
        private List<TextureBlendNode> instances = new ArrayList<>();

        public TextureSequenceUniforms(String suffix, AttributeSet attributes, List<TextureKey> textures) {
            super(suffix, attributes);

            this.textures = textures;
        }

        @Override
        public void onFloatChanged(AttributeType type, Float value) {
            super.onFloatChanged(type, value);

            if (type == AttributeType.VALUE) {
                // Determine currently active texture from value
                int textureIndex = (int) Math.floor(value) % textures.size();
                // With three textures, value 4.25 gives index 1, next 2 and fraction 0.25, while
                // value 2.7 gives index 2, next wraps to 0, and fraction 0.7. textures must hold
                // at least one entry, as its size is the modulus.
                int nextIndex = (textureIndex + 1) % textures.size();
                float fraction = value - (float) Math.floor(value);

                TextureKey currentTexture = textures.get(textureIndex);
                TextureKey nextTexture = textures.get(nextIndex);

                // Each recorded blend child gets TEXTURE = current, TEXTURE1 = next and VALUE =
                // fraction, each committed after being set.
                for (TextureBlendNode f : instances) {
                    Attribute attr = f.getTexture(AttributeType.TEXTURE);
                    attr.apply(currentTexture, Mode.SET);
                    attr.commit();
                    attr = f.getTexture(AttributeType.TEXTURE1);
                    attr.apply(nextTexture, Mode.SET);
                    attr.commit();
                    attr = f.getFloat(AttributeType.VALUE);
                    attr.apply(fraction, Mode.SET);
                    attr.commit();
                }
            }
        }

        @Override
        public void addChild(ShaderNode node) {
            // Only TextureBlendNode children are recorded for onFloatChanged; other children stay
            // in the composite but are not driven by VALUE.
            super.addChild(node);

            if (node instanceof TextureBlendNode) {
                instances.add((TextureBlendNode) node);
            }
        }
    }
}
