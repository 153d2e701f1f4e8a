/*
 * Vertex holding a position and a texture coordinate whose components mirror its X, Y, Z,
 * TEXTURE_X and TEXTURE_Y float attributes. putFloat and onFloatChanged both push attribute values
 * into the vectors through setComponent, so the vectors follow the attribute set. Other attribute
 * types are stored without touching the vectors.
 */
package se.prirevo.engine.gfx.geometry.volume;

import se.prirevo.engine.gfx.geometry.attribute.AttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.utils.Vector2f;
import se.prirevo.engine.utils.Vector3f;

public class Vertex extends AttributeSet {
    private Vector3f position;
    private Vector2f texCoord;

    public Vertex() {
        this(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    @Override
    public synchronized void putFloat(FloatAttribute attribute) {
        super.putFloat(attribute);
        this.setComponent(attribute.type, attribute.getOutput().floatValue());
    }

    public Vertex copy() {
        return new Vertex(this);
    }

    /**
     * Returns the live vector; writing to it directly does not update the X, Y or Z attributes.
     */
    public Vector3f getPosition() {
        return this.position;
    }

    public Vector2f getTexCoord() {
        return this.texCoord;
    }

    public Vertex(float x, float y, float z, float u, float v) {
        this(new Vector3f(x, y, z), new Vector2f(u, v));
    }

    public Vertex(Vector3f position, Vector2f texCoord) {
        // The vectors are kept as given, not copied, and each component is then written as an
        // attribute so both views start equal.
        this.position = position;
        this.texCoord = texCoord;
        this.putFloat(new FloatAttribute(AttributeType.X, Float.valueOf(this.position.x)));
        this.putFloat(new FloatAttribute(AttributeType.Y, Float.valueOf(this.position.y)));
        this.putFloat(new FloatAttribute(AttributeType.Z, Float.valueOf(this.position.z)));
        this.putFloat(new FloatAttribute(AttributeType.TEXTURE_X, Float.valueOf(this.texCoord.x)));
        this.putFloat(new FloatAttribute(AttributeType.TEXTURE_Y, Float.valueOf(this.texCoord.y)));
    }

    @Override
    public void onFloatChanged(AttributeType type, Float output) {
        // Vectors are updated before super.onFloatChanged, so anything it triggers sees the new
        // values.
        this.setComponent(type, output.floatValue());
        super.onFloatChanged(type, output);
    }

    private void setComponent(AttributeType type, float output) {
        switch (type) {
            case X:
                this.position.x = output;
                break;
            case Y:
                this.position.y = output;
                break;
            case Z:
                this.position.z = output;
                break;
            case TEXTURE_X:
                this.texCoord.x = output;
                break;
            case TEXTURE_Y:
                this.texCoord.y = output;
                break;
            default:
                break;
        }

    }

    public Vertex(Vertex inst) {
        // Fresh vectors keep the copy from sharing its position and texture coordinate with inst.
        this.position = new Vector3f(inst.position);
        this.texCoord = new Vector2f(inst.texCoord);
        inst.copyTo(this);
    }
}
