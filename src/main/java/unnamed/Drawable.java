/*
 * Base class for map objects. setImage takes the size from the image, setTile places the object on
 * 16-pixel tiles, and draw clips to one frame of a horizontal strip. Subclasses narrow width for
 * multi-frame strips.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图上可绘制的物体：主角、NPC、物件的基类（图像可为横排多帧）
public class Drawable {
    int x;
    int y;
    int width;
    int height;
    int spriteId;   // 物件编号
    String key;     // 位置键，接在关卡号后记录已调查的物件
    Image image;
    int frame;      // 横排中的当前帧

    // 设置图像，宽高取图像大小
    public final void setImage(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public final void setId(int id) {
        this.spriteId = id;
    }

    // 放到地块上：左对齐，底边与地块底边对齐
    public final void setTile(int col, int row) {
        // Column 3, row 2 with height 24 gives x 48 and y 48 - 24 = 24, so the bottom sits on row
        // 2's lower edge.
        this.x = col << 4;
        this.y = (row + 1 << 4) - this.height;
    }

    public final void setAnchor(int col, int row) {
        // Column 3, row 2 gives "-3-2".
        this.key = new StringBuffer("-").append(col).append('-').append(row).toString();
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getCenterX() {
        return this.x + (this.width >> 1);
    }

    // 底边，也用作前后遮挡的排序值
    public int getBottom() {
        return this.y + this.height;
    }

    // 碰撞框{x1,y1,x2,y2}：物体脚下一格高
    public int[] getBounds() {
        return new int[] {this.x, this.y + this.height - 16, this.x + this.width - 1, this.y + this.height - 1};
    }

    public void draw(Graphics g, int drawX, int drawY) {
        g.setClip(drawX, drawY, this.width, this.height);
        // Shifting the image left by frame*width brings that frame under the clip. The clip is
        // left set afterwards.
        g.drawImage(this.image, drawX - this.frame * this.width, drawY, 20);
    }
}
