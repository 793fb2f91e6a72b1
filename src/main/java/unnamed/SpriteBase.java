/*
 * A plain mutable record of short motion, timing and drawing fields shared by sprites and
 * particles; every field starts at zero or false.
 */
package unnamed;

public class SpriteBase {
    public short posX;
    public short posY;
    public short velX;
    public short velY;
    public short accelX;
    public short accelY;
    /**
     * ParticleBurst2 uses radius as a cursor into its frame table rather than as a size.
     */
    public short radius;
    public short originX;
    public short originY;
    public short waitTicks;
    public short angle;
    /**
     * ParticleBurst2 grows age by growth each update and retires a particle once age reaches
     * lifeSpan.
     */
    public short age;
    public short lifeSpan;
    public short growth;
    public short scale;
    public short tint;
    public short phase;
    public short fade;
    public short layer;
    public short zOrder;
    public boolean active;
    public boolean flipped;
    public boolean visible;
    public short frame;
    public boolean done;

    public SpriteBase() {
    	this.visible = false;
    }
}
