package unnamed;

import javax.microedition.lcdui.Graphics;

// 光环 — 从 (startX, startY) 扩散的圆圈，半径 count 每帧加 steps，超过 limit 后结束
public final class Ticker {

    int startX;
    int startY;
    int count;
    int limit;
    int steps;
    boolean running;
    int startDelay;
    byte state = 0x00;

    public Ticker(int startX, int startY, int startDelay, int count, int limit, int steps) {
    	this.startX = startX;
		this.startY = startY;
		this.count = count;
    	this.startDelay = startDelay;
    	this.limit = limit;
    	if (this.count > this.limit) {
    		this.state = 1;
		}
		this.steps = steps;
		this.running = true;
    }

    public final void update() {
        this.count += this.steps;
        if (this.count > this.limit) {
            this.running = false;
        }
    }

    // 圆圈的颜色是 startDelay
    public final void draw(Graphics g) {
        g.setColor(this.startDelay);
        g.drawArc(this.startX + Camera.offsetX - this.count, this.startY + Camera.offsetY - this.count, this.count << 1, this.count << 1, 0, 360);
    }
}
