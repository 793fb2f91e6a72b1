/*
 * Cycles through count images, moving to the next one after every delay calls to draw and wrapping
 * back to the first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 帧动画 — 每次绘制后前进一帧
public final class Frames {

    private Image[] frames;
    private int count;
    private int delay;
    private int current;
    private int tick;

    // 构造(帧图片, 帧数, 每帧绘制次数)
    public Frames(Image[] frames, int count, int delay) {
        this.frames = frames;
        this.count = count;
        this.delay = delay;
    }

    // 设置当前帧
    public final void setFrame(int frame) {
        // The modulo keeps the index in range; example: count 4 and setFrame(6) give frame 2. tick
        // is not reset here.
        this.current = frame % this.count;
    }

    // 绘制当前帧并前进
    public final void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.frames[this.current], x, y, anchor);
        if (++this.tick >= this.delay) {
            this.tick = 0;
            this.current = (this.current + 1) % this.count;
        }
    }
}
