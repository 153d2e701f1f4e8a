/*
 * Scene node that renders a native particle system with two texture slots, a blend mode and a
 * colour tint. onContextCreated wires both texture slots to the context's binder and creates the
 * native instance, so nothing draws before it runs. Each onPostRender, after the transform's own
 * step, uploads any pending colour, sets blending, binds the textures to units 0 and 1, and draws
 * with the stack's projection. Colour changes only raise an atomic flag, so the upload happens on
 * the next rendered frame.
 */
package se.prirevo.engine.gfx.particles;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicBoolean;

import se.prirevo.engine.gfx.BlendMode;
import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.AttributeListener;
import se.prirevo.engine.gfx.geometry.ColorAttributeSet;
import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.TextureAttribute;
import se.prirevo.engine.gfx.texture.GlTexture;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.prirevo.Transform;

public class ParticleEffect extends Transform implements AttributeListener
{
    private final NativeParticleSystem system;

    private BlendMode blendMode = BlendMode.ADDITIVE;
    private ColorAttributeSet color = new ColorAttributeSet( 1f, 1f, 1f, 1f );

    /**
     * Starts true so the default white colour is uploaded on the first frame.
     */
    private final AtomicBoolean needsColorUpdate = new AtomicBoolean( true );

    public ParticleEffect( final String name, final String particlesXml, final float particleSize )
    {
        putTexture( new TextureAttribute( AttributeType.TEXTURE, null ));
        putTexture( new TextureAttribute( AttributeType.TEXTURE1, null ));

        system = new NativeParticleSystem( name, particlesXml, particleSize );
    }

    private void bindTexture( final AttributeType type )
    {
        final TextureAttribute textureAttribute = getTexture( type );
        if ( textureAttribute == null )
        {
            // A missing slot or an unloaded texture leaves whatever was bound before.
            return;
        }

        final GlTexture texture = textureAttribute.getOutput();
        if ( texture == null )
        {
            return;
        }

        // TEXTURE goes to unit 0 and any other type, here TEXTURE1, to unit 1.
        GLES20.glActiveTexture( type == AttributeType.TEXTURE ? GLES20.GL_TEXTURE0 : GLES20.GL_TEXTURE1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texture.textureId );
    }

    public void setBlendMode( final BlendMode blendMode )
    {
        this.blendMode = blendMode;
    }

    @Override
    protected void onPostRender( final RenderStack stack )
    {
        super.onPostRender( stack );

        // getAndSet clears the flag in one step, so a change made during the upload raises it
        // again for the next frame.
        if ( needsColorUpdate.getAndSet( false ))
        {
            system.applyColor( color.getRgba() );
        }

        BlendMode.apply( blendMode );

        bindTexture( AttributeType.TEXTURE );
        bindTexture( AttributeType.TEXTURE1 );
        system.renderFrame( stack.getProjectionMatrix() );
    }

    @Override
    public void onContextCreated( final RenderContext context )
    {
        super.onContextCreated( context );

        // Both slots exist because the constructor put them, so neither lookup returns null here.
        getTexture( AttributeType.TEXTURE ).setBinder( context.texture );
        getTexture( AttributeType.TEXTURE1 ).setBinder( context.texture );

        // The result is ignored; if creation fails, every later system call is a no-op.
        system.init();
    }

    @Override
    public void onChanged( final AttributeType type )
    {
        // Any change in the colour set leads to re-uploading the whole RGBA value.
        needsColorUpdate.set( true );
    }

    public void setColor( final ColorAttributeSet color )
    {
        // The new set is uploaded on the next frame, and later changes to it flag an upload too.
        color.addListener( this );
        this.color = color;
        needsColorUpdate.set( true );
    }

    /**
     * Every emitter shares this effect's native system, and each one creates its native emitter
     * lazily.
     */
    public ParticleEmitter createEmitter( final String emitterName )
    {
        return new ParticleEmitter( system, emitterName );
    }
}
