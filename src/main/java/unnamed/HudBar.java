/*
 * Draws a bar background and, over it, a fill image clipped to the given percentage of the full
 * length. It then restores the clip through TextRenderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 状态条：底图上按百分比画出填充图
public final class HudBar {
    private int x;
    private int y;
    private int anchor;
    private int percent;
    private int width;      // 填满时的长度
    private int fillX;      // 填充图相对底图的位置
    private int fillY;
    private Image back;
    private Image fill;

    public HudBar(int x, int y, int anchor, int percent, int width, String[] paths, int fillX, int fillY) {
        this.x = x;
        this.y = y;
        this.anchor = anchor;
        this.percent = percent;
        this.width = width;
        this.back = ResourceLoader.loadImage(paths[0]);
        this.fill = ResourceLoader.loadImage(paths[1]);
        this.fillX = fillX;
        this.fillY = fillY;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void paint(Graphics g) {
        g.drawImage(this.back, this.x, this.y, this.anchor);
        // Width 60 at 50 percent shows 30 pixels. Multiplying before dividing keeps the percentage
        // from being lost to integer division.
        g.setClip(this.x + this.fillX, this.y + this.fillY, this.width * this.percent / 100, this.fill.getHeight());
        g.drawImage(this.fill, this.x + this.fillX, this.y + this.fillY, this.anchor);
        TextRenderer.resetClip(g);
    }
}
