/*
 * Wraps a particle system in a native library, loaded once when the class is initialised, behind
 * an integer handle. init creates the native instance, and all other calls are skipped silently
 * while the handle is negative, before a successful init or after release. Emitters are created by
 * name and addressed by the id the native side returns.
 */
package se.prirevo.engine.gfx.particles;

public class NativeParticleSystem
{
    private final String name;
    private final String config;
    private final float size;
    /**
     * -1 means no native instance; init stores whatever create returns, so a negative result means
     * creation failed.
     */
    private int handle = -1;

    static
    {
        System.loadLibrary( "native-particles-lib" );
    }

    public NativeParticleSystem( final String name, final String config, final float size )
    {
        this.name = name;
        this.config = config;
        this.size = size;
    }

    public boolean init()
    {
        if ( handle >= 0 )
        {
            // Destroys the earlier instance first, so calling init again replaces it instead of
            // adding a second one.
            release();
        }

        handle = create( name, config, size );

        return handle >= 0;
    }

    public void release()
    {
        if ( handle >= 0 )
        {
            destroy( handle );
            handle = -1;
        }
    }

    public void scatterParticles( final int emitter, final float[] model )
    {
        if ( handle >= 0 )
        {
            scatter( handle, emitter, model );
        }
    }

    public void fireEmitter( final int emitter, final float[] model )
    {
        if ( handle >= 0 )
        {
            fire( handle, emitter, model );
        }
    }

    public void renderFrame( final float[] projMt )
    {
        if ( handle >= 0 )
        {
            render( handle, projMt );
        }
    }

    public void applyColor( final float[] rgba )
    {
        if ( handle >= 0 )
        {
            setColor( handle, rgba );
        }
    }

    public int addEmitter( final String emitterName )
    {
        final int id;
        if ( handle >= 0 )
        {
            id = createEmitter( handle, emitterName );
        }
        else
        {
            // The same -1 sentinel as a missing handle, so callers can test both the same way.
            id = -1;
        }
        return id;
    }

    /**
     * The config string is passed through as particlesXml.
     */
    private native int create( String name, String particlesXml, float particleSize );
    private native int createEmitter( int handle, String emitterName );
    private native void scatter( int handle, int emitter, float[] matrix4x4 );
    private native void fire( int handle, int emitter, float[] matrix4x4 );
    private native void setColor( int handle , float[] rgba );
    private native void render( int handle, float[] projMt );
    private native void destroy( int handle );
}
