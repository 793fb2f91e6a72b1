/*
 * A particle whose state is stored in SpriteBase fields: tint holds the element, radius and scale
 * hold the width and height, growth holds the spread speed, and lifeSpan holds the frames left.
 * update moves it and counts its life down. draw fills a rectangle shifted by the Camera offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 粒子 — 一个小色块：按速度移动，可沿角度飞散，寿命到了就消失；颜色按元素
final class Particle extends SpriteBase
{
    // 元素颜色：无、光、暗、火、雷、冰、水
    private static final int[] COLORS = { 0xFFFFFF, 0xFFF8A0, 0x9040D0, 0xF04020, 0xF0E040, 0xA0E8FF, 0x3080F0 };

    // 参数：坐标、速度、元素、宽、高、寿命(帧)、是否活动、飞散角度、飞散速度
    public Particle( final int x, final int y, final int velX, final int velY, final int kind, final int width, final int height, final int life,
                    final boolean active, final int angle, final int speed )
    {
        this.posX = (short)x;
        this.posY = (short)y;
        this.velX = (short)velX;
        this.velY = (short)velY;
        this.tint = (short)kind;
        this.radius = (short)width;
        this.scale = (short)height;
        this.lifeSpan = (short)life;
        this.active = active;
        this.angle = (short)angle;
        this.growth = (short)speed;
    }

    // 不飞散的粒子
    public Particle( final EffectListener scene, final int x, final int y, final int velX, final int velY, final int kind, final int width, final int height,
                    final int life, final boolean active )
    {
        this( x, y, velX, velY, kind, width, height, life, active, 0, 0 );
    }

    public final void update()
    {
        // Each update adds the velocity plus the spread offset that Physics derives from angle and
        // growth.
        this.posX = (short)( this.posX + this.velX + Physics.offsetX( this.angle, this.growth ) );
        this.posY = (short)( this.posY + this.velY + Physics.offsetY( this.angle, this.growth ) );
        // A life of 1 or 0 ends after the first update.
        if ( --this.lifeSpan <= 0 ) this.active = false;
    }

    public final void draw( final Graphics g )
    {
        // Element 3 picks 0xF04020, and element 10 wraps to 10 % 7 = 3, the same colour.
        g.setColor( COLORS[this.tint % COLORS.length] );
        g.fillRect( this.posX + Camera.offsetX, this.posY + Camera.offsetY, this.radius, this.scale );
    }
}
