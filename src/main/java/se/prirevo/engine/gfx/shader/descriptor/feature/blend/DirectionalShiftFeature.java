/*
 * Blends two textures by sliding one out and the other in along one of four directions, with the
 * shared delta uniform as the progress. The chosen direction selects a GLSL ternary that samples
 * the first texture at shifted coordinates on one side of a moving boundary and the second texture
 * on the other side. In every direction a delta of 0 shows only the first texture and a delta of 1
 * shows only the second, apart from the boundary line itself. All the shader code is in the
 * expression and the inherited header, so the body and vertex parts are empty.
 */
package se.prirevo.engine.gfx.shader.descriptor.feature.blend;

import se.prirevo.engine.gfx.shader.descriptor.feature.ApplyMode;
import se.prirevo.engine.gfx.shader.node.ShaderNode;
import se.prirevo.engine.utils.Direction;

public class DirectionalShiftFeature extends BlendFeature {

    private final Direction direction;

    public DirectionalShiftFeature(ApplyMode applyMode, Direction direction) {
        super(applyMode);
        this.direction = direction;
    }

    private String shiftDownCode() {
        // Worked example with delta 0.25: at y = 0.5 the first texture is read at y 0.25, and at y
        // = 0.1 the second texture is read at y 0.85, so both images appear moved toward larger y.
        return "(vTexCoords.y > " + deltaUniformName() + " ? " +
                "texture2D( " + texture0Name() + ", vec2(vTexCoords.x, vTexCoords.y - " + deltaUniformName() + "))" +
                " :texture2D( " + texture1Name() + ", vec2(vTexCoords.x, vTexCoords.y + (1.0 -" + deltaUniformName() + ")))" + ")";
    }

    private String shiftLeftCode() {
        // With delta 0.25, x = 0.5 reads the first texture at x 0.75, and x = 0.9 reads the second
        // texture at x 0.15, so both images appear moved toward smaller x.
        return  "(vTexCoords.x < (1.0 -" + deltaUniformName() + ") ? " +
                "texture2D( " + texture0Name() + ", vec2(vTexCoords.x + " + deltaUniformName() + ", vTexCoords.y))" +
                " :texture2D( " + texture1Name() + ", vec2(vTexCoords.x - (1.0 -" + deltaUniformName() + "), vTexCoords.y)))";
    }


    private String shiftRightCode() {
        // With delta 0.25, x = 0.5 reads the first texture at x 0.25, and x = 0.1 reads the second
        // texture at x 0.85, so both images appear moved toward larger x.
        return "(vTexCoords.x > " + deltaUniformName() + " ? " +
                "texture2D( " + texture0Name() + ", vec2(vTexCoords.x - " + deltaUniformName() + ", vTexCoords.y))" +
                " :texture2D( " + texture1Name() + ", vec2(vTexCoords.x + (1.0 -" + deltaUniformName() + "), vTexCoords.y))" + ")";
    }

    private String shiftUpCode() {
        // With delta 0.25, y = 0.5 reads the first texture at y 0.75, and y = 0.9 reads the second
        // texture at y 0.15, so both images appear moved toward smaller y.
        return  "(vTexCoords.y < (1.0 -" + deltaUniformName() + ") ? " +
                "texture2D( " + texture0Name() + ", vec2(vTexCoords.x, vTexCoords.y + " + deltaUniformName() + "))" +
                " :texture2D( " + texture1Name() + ", vec2(vTexCoords.x , vTexCoords.y - (1.0 -" + deltaUniformName() + ")))" + ")";
    }

    @Override
    public String getExpression(boolean withPrefix) {
        // Pick the shader snippet that slides the two textures along the configured direction
        String source;
        switch (direction) {
            case RIGHT:
                source = shiftRightCode();
                break;
            case LEFT:
                source = shiftLeftCode();
                break;
            case UP:
                source = shiftUpCode();
                break;
            case DOWN:
                source = shiftDownCode();
                break;
            default:
                // A direction outside the four listed produces no expression text.
                source = "";
                break;
        }
        // The prefix is added only in front of the chosen snippet, and only when withPrefix is
        // true.
        return (withPrefix ? ShaderStrings.PREFIX : "") + source;
    }

    @Override
    public ShaderNode createNode() {
        // The node gets the units as they stand now, so assignUnits must already have run.
        return new BlendFeature.TextureBlendNode(suffix, attributes,
                unit0, unit1);
    }

    @Override
    public String getFragmentBody() {
        // The whole effect is in the expression and the inherited header, so there is no extra
        // fragment or vertex code.
        return "";
    }

    @Override
    public String getVertexHeader() {
        return "";
    }

    @Override
    public String getVertexBody() {
        return "";
    }
}
