/*
 * Composite feature that combines its children in insertion order. Its GLSL snippets and position
 * offset concatenate the children's, its extensions are their union, its texture count is their
 * sum, and it needs lighting if any child does. The color expression joins the children's
 * expressions inside parentheses and can clamp the result. setSuffix gives each child a derived
 * suffix, and assignUnits splits the group's unit array among the children. Both must run before
 * createNode builds a CompositeShaderNode that mirrors the tree.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import se.prirevo.engine.gfx.shader.node.CompositeShaderNode;
import se.prirevo.engine.gfx.shader.node.ShaderNode;

public class FeatureGroup extends Feature implements FeatureContainer {
    /**
     * Insertion order fixes the expression, the suffix indices and the texture-unit slices.
     */
    protected final List<Feature> features = new ArrayList<>();
    private final boolean clamp;

    public FeatureGroup(ApplyMode mode, boolean clamp) {
        super(mode);
        this.clamp = clamp;
    }

    @Override
    public void add(Feature feature) {
        // Nothing checks for null or duplicates. Adding the same instance twice makes it
        // contribute twice, and its suffix is overwritten by the later index.
        features.add(feature);
    }

    @Override
    public int computeKey() {
        // The key depends on the class, mode and clamp flag and on the children's order, so the
        // same children in a different order give a different key.
        int result = 31 * super.computeKey() + (clamp ? 1 : 0);
        for (Feature feature : features) {
            result = 31 * result + feature.computeKey();
        }
        return result;
    }

    @Override
    public ShaderNode createNode() {
        CompositeShaderNode node = new CompositeShaderNode(suffix, attributes);
        for (Feature feature : features) {
            node.addChild(feature.createNode());
        }
        return node;
    }

    @Override
    public Set<String> getExtensions() {
        Set<String> result = new HashSet<>();
        for (Feature feature : features) {
            result.addAll(feature.getExtensions());
        }
        return result;
    }

    @Override
    public String getFragmentHeader() {
        StringBuilder body = new StringBuilder();
        for (Feature feature : features) {
            body.append(feature.getFragmentHeader());
        }
        return body.toString();
    }

    @Override
    public String getFragmentBody() {
        StringBuilder body = new StringBuilder();
        for (Feature feature : features) {
            body.append(feature.getFragmentBody());
        }
        return body.toString();
    }

    @Override
    public String getExpression(boolean withOperator) {
        // The group's operator is prefixed only when withOperator is set. Children a and b give
        // operator + "clamp(" + a + b-with-operator + ", 0.0, 1.0)" when clamp is set.
        StringBuilder builder = new StringBuilder(withOperator ? mode.operator : "");
        if (clamp) {
            builder.append("clamp");
        }
        builder.append("(");
        Iterator<Feature> iter = features.iterator();
        // The first child is written without an operator so that it starts the expression. An
        // empty group throws NoSuchElementException here.
        builder.append(iter.next().getExpression(false));
        while (iter.hasNext()) {
            builder.append(iter.next().getExpression(true));
        }
        if (clamp) {
            builder.append(", 0.0, 1.0");
        }
        builder.append(")");
        return builder.toString();
    }

    @Override
    public int getTextureCount() {
        int count = 0;
        for (Feature feature : features) {
            // assignUnits expects a units array at least as long as this sum.
            count += feature.getTextureCount();
        }
        return count;
    }

    @Override
    public String getPositionOffset() {
        StringBuilder builder = new StringBuilder();
        for (Feature feature : features) {
            builder.append(feature.getPositionOffset());
        }
        return builder.toString();
    }

    @Override
    public String getVertexHeader() {
        StringBuilder body = new StringBuilder();
        for (Feature feature : features) {
            body.append(feature.getVertexHeader());
        }
        return body.toString();
    }

    @Override
    public String getVertexBody() {
        StringBuilder body = new StringBuilder();
        for (Feature feature : features) {
            body.append(feature.getVertexBody());
        }
        return body.toString();
    }

    @Override
    public boolean requiresLighting() {
        // Returns true as soon as one child needs lighting; an empty group gives false.
        for (Feature feature : features) {
            if (feature.requiresLighting()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setSuffix(String suffix) {
        super.setSuffix(suffix);
        // Children are numbered from 0 by position. With suffix "_a", the second child gets "_a_1"
        // and its own first child "_a_1_0", which keeps GLSL names distinct across the tree.
        int i = 0;
        for (Feature feature : features) {
            feature.setSuffix(suffix + "_" + i++);
        }
    }

    @Override
    public void assignUnits(int[] units) {
        // Each child takes the next slice of the group's texture units
        int offset = 0;
        for (Feature feature : features) {
            int count = feature.getTextureCount();
            // A child with no textures gets no slice and no assignUnits call, so offset advances
            // only by units actually used. Example: counts 1, 0 and 2 with units {3,4,5} give {3},
            // nothing, then {4,5}.
            if (count == 0) {
                continue;
            }
            int[] children = new int[count];
            // Throws IndexOutOfBoundsException if units is shorter than getTextureCount().
            System.arraycopy(units, offset, children, 0, children.length);
            offset += count;
            feature.assignUnits(children);
        }
    }
}
