/*
 * Moves a point toward a target by velX pixels per step along the straight line, grows velX by
 * accelX each step, and snaps to the target once it is within reach.
 */
package unnamed;

// 移动体 — 从起点直线移向终点，每步速度加 accel；到达后 active 为 false
final class Mover extends SpriteBase
{
    private int endX;

    private int endY;

    public Mover( final int startX, final int startY, final int endX, final int endY, final int speed, final int accel, final int range, final int steps,
                    final int duration )
    {
        this.posX = (short)startX;
        this.posY = (short)startY;
        this.endX = endX;
        this.endY = endY;
        this.velX = (short)speed;
        this.accelX = (short)accel;
        this.active = true;
    }

    public Mover( final int startX, final int startY, final int endX, final int endY, final int speed, final int accel, final int range, final int steps,
                    final int duration, final int a, final int b )
    {
        this( startX, startY, endX, endY, speed, accel, range, steps, duration );
    }

    public final void step()
    {
        final int dx = this.endX - this.posX;
        final int dy = this.endY - this.posY;
        final int dist = Roots.sqrt( dx * dx + dy * dy );
        // Snapping when the remaining distance is at most one step avoids overshooting and ends
        // the motion.
        if ( dist <= this.velX )
        {
            this.posX = (short)this.endX;
            this.posY = (short)this.endY;
            this.active = false;
            return;
        }
        // From (0,0) to (30,40) at speed 10, a distance of 50 gives a step of (6,8). Integer
        // division drops fractions, so moves along a shallow axis may come out short.
        this.posX = (short)( this.posX + dx * this.velX / dist );
        this.posY = (short)( this.posY + dy * this.velX / dist );
        this.velX = (short)( this.velX + this.accelX );
    }
}
