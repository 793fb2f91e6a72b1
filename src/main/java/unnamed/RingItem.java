/*
 * Holds one image and draws it at the position inherited from SpriteBase, with the anchor the
 * caller passes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 指令环上的一个图标
final class RingItem extends SpriteBase
{
    private Image image;

    public final void setImage( final Image image )
    {
        this.image = image;
    }

    // 以 anchor 画在 (posX, posY)
    public final void draw( final Graphics g, final int anchor )
    {
        g.drawImage( this.image, this.posX, this.posY, anchor );
    }
}
