/*
 * A chest whose image holds a closed frame and an open frame side by side.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// 宝箱(101-105)：图像横排两帧，关着、开着
public final class ChestObject extends Drawable {

    public ChestObject(int id, Image image) {
        this.setImage(image);
        // Halving width makes draw() show one frame, and setOpened picks 0 or 1.
        this.width >>= 1;
    }

    public final void setOpened(int opened) {
        this.frame = opened;
    }
}
