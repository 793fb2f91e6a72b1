/*
 * Draws a speech emote above a speaker and loads its image on the first draw. On odd frames it
 * lifts the image two pixels, so it bobs. The frame advances on every second call, and done is set
 * once six frames have passed, after twelve calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 表情 — 剧情台词前在说话人头顶跳动几下，播完即 done
public final class Overlay {

    public boolean done;
    public int frame;
    public int timer;
    // 当前表情图，换表情时置 null
    public Image image;

    // 绘制表情 (表情号, 说话人左上角在屏幕上的 x, y)
    public final void draw(Graphics g, int emoteId, int x, int y) {
        if (this.image == null) {
            this.image = ResourceLoader.loadImage("/res/emote/" + emoteId);
        }
        g.drawImage(this.image, x + 8, y - (this.frame & 1) * 2, Graphics.BOTTOM | Graphics.HCENTER);
        if (++this.timer > 1) {
            this.timer = 0;
            if (++this.frame >= 6) {
                this.done = true;
            }
        }
    }
}
