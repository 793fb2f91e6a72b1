/*
 * Runs a short burst effect whose position is stored with the camera offset added. With tint 1,
 * twenty particles are pulled in onto points scattered around the burst, dropping spark trails
 * into the listener's scene. They then hold still while a counter runs. Finally each one turns
 * into a spark and a ticker is queued before the burst switches itself off. With tint 0, the burst
 * rises one pixel per update until its counter passes 20. Both constructors go through setup;
 * spawnParticles runs at the start and again when every particle has finished; update advances the
 * phases one step per call.
 */
package unnamed;

final class ParticleBurst extends SpriteBase
{
    /**
     * Set once every particle has finished moving in (or at once for tint 0); it starts the
     * waiting phase.
     */
    boolean exploded;

    String label;

    boolean hasLabel;

    /**
     * Twenty slots for tints 1 and 2, filled by spawnParticles; update reads them only for tint 1.
     */
    private SpriteBase[] particles;

    private EffectListener listener;

    int kind;

    public ParticleBurst( final EffectListener listener, final String label, final int kind, final int tint, final int x, final int y )
    {
        this.listener = listener;
        this.setup( kind, tint, x, y );
        this.label = label;
        this.hasLabel = true;
    }

    /**
     * This form stores phase before setup and leaves the burst without a label.
     */
    public ParticleBurst( final EffectListener listener, final int phase, final int kind, final int tint, final int x, final int y )
    {
        this.hasLabel = false;

        this.listener = listener;
        this.phase = (short)phase;
        this.setup( kind, tint, x, y );
    }

    private void spawnParticles()
    {
        // A slot that is neither active nor done gets a random anchor around the burst point, an
        // angle of 360 / 20 * (i + 1) (18, 36, up to 360 degrees), a starting distance age and a
        // small speed growth. A slot that is already active instead has age zeroed, which parks it
        // on its anchor, and growth redrawn. Nothing happens once done is set.
        for ( int i = 0; i < this.particles.length; ++i )
            if ( !this.done )
            {
                if ( this.particles[i] == null ) this.particles[i] = new SpriteBase();

                if ( !this.particles[i].active && !this.particles[i].done )
                {
                    this.particles[i].active = true;
                    this.particles[i].accelX = (short)( this.posX + RandomUtil.range( -17, 34 ) );
                    this.particles[i].accelY = (short)( this.posY + RandomUtil.range( -7, 15 ) );
                    this.particles[i].angle = (short)( 360 / this.particles.length * ( i + 1 ) );
                    this.particles[i].age = (short)RandomUtil.range( 30, 10 );
                    this.particles[i].growth = (short)RandomUtil.range( 0, 2 );
                }
                else
                {
                    this.particles[i].growth = (short)RandomUtil.range( 0, 5 );
                    this.particles[i].age = 0;
                }
            }
    }

    private void setup( final int kind, final int tint, final int x, final int y )
    {
        // The camera offset is added here; spark and ticker positions subtract Camera.offsetX/Y
        // again when they are queued.
        this.posX = (short)( x + Camera.offsetX );
        this.posY = (short)( y + Camera.offsetY );
        this.kind = kind;
        this.active = true;
        this.tint = (short)tint;
        this.done = false;
        if ( tint == 1 || tint == 2 )
        {
            this.particles = new SpriteBase[20];
            this.exploded = false;
            this.spawnParticles();
        }
        else if ( tint == 2 )
        {
            this.posX = (short)x;
            this.posY = (short)y;
            this.exploded = true;
            this.spawnParticles();
        }
    }

    public final void update()
    {
        if ( this.tint == 1 )
        {
            for ( int i = 0; i < this.particles.length; ++i )
                if ( this.particles[i] != null && this.particles[i].active )
                {
                    // Each particle is placed at its anchor (accelX, accelY), moved along its
                    // angle by age.
                    this.particles[i].posX = (short)( this.particles[i].accelX + Physics.offsetX( this.particles[i].angle, this.particles[i].age ) );
                    this.particles[i].posY = (short)( this.particles[i].accelY + Physics.offsetY( this.particles[i].angle, this.particles[i].age ) );
                    if ( this.done || this.exploded )
                    {
                        if ( this.done )
                        {
                            this.listener.scene.sparks.addElement( new Particle( this.particles[i].posX - Camera.offsetX, this.particles[i].posY
                                            - Camera.offsetY, 0, 0, this.kind, RandomUtil.range( 1, 2 ), RandomUtil.range( 1, 2 ), RandomUtil.range( 5, 5 ),
                                            true, RandomUtil.range( 0, 360 ), RandomUtil.range( 1, 2 ) ) );

                            this.particles[i].active = false;
                        }
                    }
                    else
                    {
                        // Inward phase: age falls by growth and growth rises by 2, so the pull
                        // speeds up. Age 30 with growth 1 goes 29, 26, 21, 14, 5, then drops below
                        // 0, where the particle is parked and marked done.
                        this.particles[i].age = (short)( this.particles[i].age - this.particles[i].growth );
                        this.particles[i].growth = (short)( this.particles[i].growth + 2 );
                        if ( this.particles[i].age < 0 )
                        {
                            this.particles[i].age = 0;
                            this.particles[i].done = true;
                        }
                        else
                            this.listener.scene.sparks.addElement( new Particle( this.listener, this.particles[i].posX, this.particles[i].posY, 0, 0, this.kind,
                                            RandomUtil.range( 1, 2 ), 1, 2, true ) );
                    }
                }

            if ( !this.done && !this.exploded )
            {
                // The loop continues only while consecutive slots are done, so reaching the last
                // index means all twenty have finished, which starts the exploded phase.
                for ( int i = 0; i < this.particles.length && ( this.particles[i] != null && this.particles[i].done ); ++i )
                    if ( i == this.particles.length - 1 )
                    {
                        this.exploded = true;
                        this.spawnParticles();
                    }
            }
            else if ( this.exploded )
                if ( this.originY > 25 && !this.done )
                {
                    this.done = true;
                    this.listener.scene.tickers.addElement( new Ticker( this.posX - Camera.offsetX, this.posY - Camera.offsetY, 0x68D2E6, 0, 50, 3 ) );
                }
                else
                    ++this.originY;

            // The burst stays active while any particle is still active, and switches itself off
            // once none are.
            for ( int i = 0; i < this.particles.length; ++i )
            {
                if ( this.particles[i].active ) return;

                if ( i == this.particles.length - 1 ) this.active = false;
            }
        }
        else if ( this.tint == 0 )
        {
            // Tint 0 counts originY past 20 and moves up one pixel each update.
            this.exploded = true;
            if ( this.originY > 20 )
                this.active = false;
            else
            {
                ++this.originY;
                --this.posY;
            }
        }
    }
}
