/*
 * Draws a popup frame that opens outward from a horizontal center line and closes back onto it,
 * one step per drawFrame call. While open is true the half-height grows by step up to half of
 * fullHeight. Once open is set false, it shrinks to zero. drawFrame must run every frame, because
 * it also records the target half-height that isAnimating compares against.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.Display;

// 弹出框 — 打开时从中线展开，关闭时收起
public final class PopupPanel {

    private static final String FRAME = "/res/part/9G";
    private static final String FRAME_TITLE = "/res/part/9GT";

    // 是否打开（置 false 开始收起）
    public boolean open = true;
    // 当前半高，收起后为 0
    public int extent;
    // 中线 y
    public int centerY = Display.height >> 1;
    // 上边 y
    public int y;
    public int x;
    public int width;

    private Image frame;
    private Image frameTitle;
    // 展开后的半高
    private int fullHalf;

    public PopupPanel(Image frame, Image frameTitle, int x, int width) {
        this.frame = frame;
        this.frameTitle = frameTitle;
        this.x = x;
        this.width = width;
        // Starts collapsed on the center line; centerY is already set by its initializer before
        // this runs.
        this.y = this.centerY;
    }

    public PopupPanel(int x, int width) {
        this(null, null, x, width);
    }

    // 展开或收起一步并绘制边框；展开未完成或已收起时返回 true
    public final boolean drawFrame(Graphics g, int fullHeight, int step) {
        int half = fullHeight >> 1;
        this.fullHalf = half;
        if (this.open) {
            // For example, with fullHeight 100 and step 30, extent goes 30, then 50, and stays at
            // 50.
            this.extent = this.extent + step < half ? this.extent + step : half;
        } else {
            this.extent = this.extent - step > 0 ? this.extent - step : 0;
        }
        this.y = this.centerY - this.extent;
        if (this.extent > 0) {
            g.setColor(0xF3E3B8);
            g.fillRect(this.x, this.y, this.width, this.extent << 1);
            g.setColor(0x81280F);
            g.drawRect(this.x, this.y, this.width - 1, (this.extent << 1) - 1);
            // Images passed to the constructor take precedence; otherwise the default frame
            // resources are loaded.
            Image corner = this.frame != null ? this.frame : ResourceLoader.getImage(FRAME);
            Image title = this.frameTitle != null ? this.frameTitle : ResourceLoader.getImage(FRAME_TITLE);
            if (corner != null) {
                g.drawImage(corner, this.x, this.y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(corner, this.x + this.width, this.y + (this.extent << 1), Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (title != null) {
                g.drawImage(title, this.x + (this.width >> 1), this.y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        return isAnimating();
    }

    // 展开或收起中，或已收起
    public final boolean isAnimating() {
        // False only when open and fully extended; a fullHeight below 2 gives a target of 0, so
        // this stays true.
        return !this.open || this.extent <= 0 || this.extent < this.fullHalf;
    }
}
