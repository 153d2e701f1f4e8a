/*
 * Holds a mesh of vertices and short indices, plus a transform (offset, scale, rotation about Z)
 * and a UV transform, and flattens them into position and UV arrays. Vertices and indices are
 * appended through addVertices and addIndices and merged by commit, which rebuilds the box and a
 * center shift from the listener's alignment anchor. Each transform setter applies only the change
 * from the previous value to the box, never recomputing it from vertices, then notifies the
 * listener.
 */
package se.prirevo.engine.gfx.geometry.volume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.prirevo.engine.gfx.geometry.attribute.Attribute;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.utils.Vector2f;
import se.prirevo.engine.utils.Vector3f;

/**
 * Geometry is staged in pending lists and only becomes visible on commit(); bounds is a
 * bounding box kept in step with offset, scale and rotation. The listener must be set and commit()
 * called before any setter, because setters use bounds and listener without checks.
 */
public class Volume<T extends Vertex>
{
    protected VolumeListener listener;

    protected List<T> vertices = new ArrayList<>();
    protected short[] indices = new short[0];

    // Items to be added to vertices and indices lists on commit.
    private final List<T> pendingVertices = new ArrayList<>();
    private final List<Short> pendingIndices = new ArrayList<>();

    /**
     * Combined with scale in getPositions; setBaseScale replaces it rather than multiplying onto
     * it.
     */
    private Vector3f baseScale;

    private final Vector3f offset;
    private final Vector2f uvOffset;
    private final Vector3f scale;
    private final Vector2f uvScale;

    /**
     * Kept in radians and negated relative to the degrees passed to setRotation.
     */
    private float angle;

    private BoundingBox<T> bounds;
    /**
     * Added to every vertex position before scaling; it is the negated alignment anchor, so the
     * anchor point sits at the model origin.
     */
    private Vector3f center;

    public Volume()
    {
        baseScale = new Vector3f( 1f );
        offset = new Vector3f( 0f );
        uvOffset = new Vector2f( 0f );
        scale = new Vector3f( 1f );
        uvScale = new Vector2f( 1f );
        angle = 0f;
    }

    // Vertices are copied one by one; the index array is shared with the source.
    @SuppressWarnings( "unchecked" )
    public Volume( final Volume<T> other )
    {
        for ( final T vertex : other.vertices )
        {
            vertices.add( (T)vertex.copy() );
        }
        indices = other.indices;
        // The source must have been committed, since bounds and center are only set by
        // rebuildBounds().
        bounds = new BoundingBox<>( other.bounds );
        center = new Vector3f( other.center );
        baseScale = new Vector3f( other.baseScale );
        offset = new Vector3f( other.offset );
        uvOffset = new Vector2f( other.uvOffset );
        scale = new Vector3f( other.scale );
        uvScale = new Vector2f( other.uvScale );
        angle = other.angle;
    }

    public void setListener( final VolumeListener listener )
    {
        this.listener = listener;
    }

    public Volume<T> copy()
    {
        return new Volume<T>( this );
    }

    // Calculate position table
    // Scale in model space
    public float[] getPositions()
    {
        final float[] positions = new float[ vertices.size() * 3 ];
        final Vector3f scale = baseScale.multiply( this.scale );
        final float cos = (float)Math.cos( angle );
        final float sin = (float)Math.sin( angle );

        // Starts at -1 because every write pre-increments it.
        int index = -1;
        for ( final Vertex vertex : vertices )
        {
            // Calculate model space scale here.
            final Vector3f pos = vertex.getPosition().add( center ).multiply( scale );

            // Example: setRotation(90) stores -pi/2, so cos is 0 and sin is -1, and a point (1,0)
            // becomes (0,-1) before offset, so positive degrees turn clockwise.
            positions[ ++index ] = pos.x * cos - pos.y * sin + offset.x;
            positions[ ++index ] = pos.x * sin + pos.y * cos + offset.y;
            positions[ ++index ] = pos.z + offset.z;
        }

        return positions;
    }

    public float[] getUvs()
    {
        final float[] uvs = new float[ vertices.size() * 2 ];

        int index = -1;
        for ( final Vertex vertex : vertices )
        {
            final Vector2f texCoord = vertex.getTexCoord();
            uvs[ ++index ] = texCoord.x * uvScale.x + uvOffset.x;
            uvs[ ++index ] = texCoord.y * uvScale.y + uvOffset.y;
        }

        return uvs;
    }

    public int getVertexCount()
    {
        return vertices.size();
    }

    public void setUvScaleX( float sx )
    {
        sx = clampNonZero( sx );

        // Stored as a reciprocal, so sx = 2 gives uvScale.x = 0.5 and a texture coordinate of 1
        // maps to 0.5, stretching the texture to twice its size.
        uvScale.x = 1f / sx;
        listener.onUvChanged();
    }

    public void setUvScaleY( float sy )
    {
        sy = clampNonZero( sy );

        uvScale.y = 1f / sy;
        listener.onUvChanged();
    }

    public void setUvOffsetX( final float x )
    {
        uvOffset.x = x;
        listener.onUvChanged();
    }

    public void setUvOffsetY( final float y )
    {
        uvOffset.y = y;
        listener.onUvChanged();
    }

    public void setOffsetX( final float x )
    {
        // Only the difference is applied because the box already includes the previous offset.
        final float dx = x - offset.x;
        offset.x = x;
        bounds.translateX( dx );
        listener.onGeometryChanged();
    }

    public void setOffsetY( final float y )
    {
        final float dy = y - offset.y;
        offset.y = y;
        bounds.translateY( dy );
        listener.onGeometryChanged();
    }

    public void setOffsetZ( final float z )
    {
        final float dz = z - offset.z;
        offset.z = z;
        bounds.translateZ( dz );
        listener.onGeometryChanged();
    }

    public void addVertices( final T... vertices )
    {
        pendingVertices.addAll( Arrays.asList( vertices ));
    }

    public void addIndices( final short[] indices )
    {
        for ( final short index : indices )
        {
            pendingIndices.add( index );
        }
    }

    /**
     * Returns a shifted copy of the committed indices for packing into a larger buffer; the sum is
     * cast to short, so 32767 + 1 becomes -32768.
     */
    public short[] offsetIndices( final short startIndex )
    {
        final short[] offsetIndices = new short[ indices.length ];
        int index = 0;
        for ( final Short value : indices )
        {
            offsetIndices[ index++ ] = (short)(value + startIndex);
        }
        return offsetIndices;
    }

    public boolean containsPoint( final Vector2f pos )
    {
        return bounds.containsPoint( pos );
    }

    public void setRotation( float deg )
    {
        // The box is rotated by the difference from the previous angle, around the current XY
        // offset.
        final float angle = (float)-Math.toRadians( deg );
        final float dr = angle - this.angle;
        this.angle = angle;
        final float cosA = (float)Math.cos( dr );
        final float sinA = (float)Math.sin( dr );

        bounds.rotate( cosA, sinA, offset.x, offset.y );
        listener.onGeometryChanged();
    }

    public void setScaleX( float sx )
    {
        sx = clampNonZero( sx );

        // A relative ratio, since the box already carries the old scale: going from 2 to 4 gives s
        // = 2, doubling the box around offset.x.
        final float s = sx / scale.x;
        scale.x = sx;
        bounds.scaleX( s, offset.x );
        listener.onGeometryChanged();
    }

    public void setScaleY( float sy )
    {
        sy = clampNonZero( sy );

        final float s = sy / scale.y;
        scale.y = sy;
        bounds.scaleY( s, offset.y );
        listener.onGeometryChanged();
    }

    public void setScaleZ( float sz )
    {
        sz = clampNonZero( sz );

        final float s = sz / scale.z;
        scale.z = sz;
        bounds.scaleZ( s, offset.z );
        listener.onGeometryChanged();
    }

    public void setBaseScale( final Vector3f scale )
    {
        // Undo scaling
        bounds.scaleX( 1f / baseScale.x, offset.x );
        bounds.scaleY( 1f / baseScale.y, offset.y );
        bounds.scaleZ( 1f / baseScale.z, offset.z );

        // Apply scaling
        baseScale = new Vector3f( scale );

        bounds.scaleX( baseScale.x, offset.x );
        bounds.scaleY( baseScale.y, offset.y );
        bounds.scaleZ( baseScale.z, offset.z );
        listener.onGeometryChanged();
    }

    /**
     * Reads from the most recently added vertex, preferring one still pending; with no vertices at
     * all, vertices.get(-1) throws IndexOutOfBoundsException.
     */
    public Attribute getAttribute( final AttributeType type )
    {
        if ( !pendingVertices.isEmpty() )
        {
            return pendingVertices.get( pendingVertices.size() - 1 ).getFloat( type );
        }
        return vertices.get( vertices.size() - 1 ).getFloat( type );
    }

    // Finalize mesh and transforms.
    public void commit()
    {
        vertices.addAll( pendingVertices );
        pendingVertices.clear();

        // A new array is built instead of writing into the old one, so a copy that shares the old
        // array does not see the appended indices.
        final short[] newIndices = new short[ indices.length + pendingIndices.size() ];
        System.arraycopy( indices, 0, newIndices, 0, indices.length );
        int index = indices.length;
        for ( final Short i : pendingIndices )
        {
            newIndices[ index++ ] = i;
        }
        pendingIndices.clear();
        indices = newIndices;

        rebuildBounds();
    }

    protected void rebuildBounds()
    {
        // Built from the raw committed vertex positions, then shifted by center below.
        bounds = new BoundingBox<>( vertices );
        final Vector3f anchor = bounds.getAnchor( listener.getAlignment() );
        if ( shouldCenter() )
        {
            // Example: an anchor of (2,1,0) gives center (-2,-1,0), and the box moves by the same
            // amount so it matches the shifted vertices.
            center = anchor.scale( -1f );

            bounds.translateX( center.x );
            bounds.translateY( center.y );
            bounds.translateZ( center.z );
        }
        else
        {
            center = new Vector3f( 0f );
        }
    }

    protected float clampNonZero( final float s )
    {
        // Values within ±1e-6 snap to ±1e-6 with their sign kept, and 0 becomes +1e-6; this keeps
        // the scale ratio and UV reciprocal from dividing by zero.
        if ( s < -1e-6f || s > 1e-6f )
        {
            return s;
        }
        else if ( s < 0f )
        {
            return -1e-6f;
        }

        return 1e-6f;
    }

    /**
     * A subclass returning false leaves center at zero, so vertices are used where they stand.
     */
    protected boolean shouldCenter()
    {
        return true;
    }
}
