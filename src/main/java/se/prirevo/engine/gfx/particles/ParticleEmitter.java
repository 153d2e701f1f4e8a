/*
 * Scene node that drives one named emitter of a shared native particle system from its output
 * matrix. On its first pushMatrix it creates the native emitter if needed and scatters particles
 * at its transform. After that, each positive value written to its RELEASE float fires the emitter
 * at the current matrix, and RELEASE changes before the first push are ignored.
 */
package se.prirevo.engine.gfx.particles;

import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.prirevo.RenderStack;
import se.prirevo.engine.prirevo.Transform;

public class ParticleEmitter extends Transform
{
    private final NativeParticleSystem system;
    private final String emitterName;

    private int emitterId;
    private boolean started;

    public ParticleEmitter( final NativeParticleSystem system, final String emitterName )
    {
        // Stays -1 until addEmitter succeeds; a failed add keeps it negative, so the add is tried
        // again on the next use.
        emitterId = -1;
        started = false;

        this.system = system;
        this.emitterName = emitterName;

        putFloat( new FloatAttribute( AttributeType.RELEASE, 0f ));
    }

    @Override
    public synchronized void onFloatChanged( final AttributeType type, final Float value )
    {
        super.onFloatChanged( type, value );

        // Zero or negative RELEASE values do nothing, and so does anything before pushMatrix has
        // set started.
        if ( started && type == AttributeType.RELEASE && value > 0f )
        {
            if ( emitterId < 0 )
            {
                emitterId = system.addEmitter( emitterName );
            }
            system.fireEmitter( emitterId, outputMatrix );
        }
    }

    @Override
    protected void pushMatrix( final RenderStack stack )
    {
        super.pushMatrix( stack );

        // Scattering happens only once, on the first push, since started is never reset.
        if ( !started )
        {
            started = true;
            if ( emitterId < 0 )
            {
                emitterId = system.addEmitter( emitterName );
            }
            system.scatterParticles( emitterId, outputMatrix );
        }
    }
}
