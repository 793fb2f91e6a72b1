/*
 * Draws a circle outline at its centre shifted by the camera offset, and grows its radius by steps
 * on each update until the radius passes limit, when running turns false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 光环 — 从 (startX, startY) 扩散的圆圈，半径 radius 每帧加 steps，超过 limit 后结束
public final class Ticker {

    int startX;
    int startY;
    int radius;
    int limit;
    int steps;
    boolean running;
    int color;
    byte state = 0x00;

    public Ticker(int startX, int startY, int color, int radius, int limit, int steps) {
    	this.startX = startX;
		this.startY = startY;
		this.radius = radius;
    	this.color = color;
    	this.limit = limit;
    	if (this.radius > this.limit) {
    		this.state = 1;
		}
		this.steps = steps;
		this.running = true;
    }

    public final void update() {
        this.radius += this.steps;
        if (this.radius > this.limit) {
            this.running = false;
        }
    }

    public final void draw(Graphics g) {
        g.setColor(this.color);
        // drawArc takes a bounding box, so a centre at (50, 40) with radius 10 and zero offset
        // gives a box at (40, 30) sized 20 by 20.
        g.drawArc(this.startX + Camera.offsetX - this.radius, this.startY + Camera.offsetY - this.radius, this.radius << 1, this.radius << 1, 0, 360);
    }
}
