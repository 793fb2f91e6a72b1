/*
 * Drawing helpers for panel parts. A null image is skipped, and the clip is not changed, so
 * callers set it first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 面板绘制 — 名牌、按钮、光标与滚动条
public final class Panel {

    // 名牌：底图上写名字
    public final void drawLabel(Graphics g, Image plate, String name, int x, int y) {
        if (plate != null) {
            g.drawImage(plate, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (name != null) {
            g.setColor(0x81280F);
            // With a plate, the name is centred on the plate's top edge; without one, it starts at
            // x.
            g.drawString(name, x + (plate != null ? plate.getWidth() >> 1 : 0), y, plate != null ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        }
    }

    // 按钮：底图上居中放文字图
    public final void drawButton(Graphics g, Image button, Image label, int x, int y) {
        if (button != null) {
            g.drawImage(button, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (label != null) {
            // Without a button, the label is centred in its own box, which places its top-left
            // corner at (x, y).
            int w = button != null ? button.getWidth() : label.getWidth();
            int h = button != null ? button.getHeight() : label.getHeight();
            g.drawImage(label, x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // 标题：底图上居中放标题文字图
    public final void drawTitle(Graphics g, Image plate, Image title, int x, int y) {
        drawButton(g, plate, title, x, y);
    }

    // 光标
    public final void drawCursor(Graphics g, Image cursor, int x, int y) {
        if (cursor != null) {
            g.drawImage(cursor, x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 滚动条：长 h 的竖线，滑块在 thumbY
    public static void drawScrollBar(Graphics g, Image thumb, int x, int y, int h, int thumbY) {
        // Drawn in the current colour. The thumb is centred on (x, thumbY), which the caller
        // computes.
        g.drawLine(x, y, x, y + h);
        if (thumb != null) {
            g.drawImage(thumb, x, thumbY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
