/*
 * A single-frame figure whose width is the whole image's width.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// 站在地图上的同伴(编号 14)
public final class FriendSprite extends Drawable {

    public FriendSprite(Image image) {
        this.setImage(image);
    }
}
