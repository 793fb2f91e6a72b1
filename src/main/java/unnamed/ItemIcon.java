/*
 * Draws either one fixed item image or a vertical list of icon-and-label rows, chosen by the type
 * given to the constructor. Each list row is clipped so that only one 15-pixel cell of the icon
 * strip shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 道具图标 — 绘制单个图标或带文字的图标列表
public final class ItemIcon {

    private Image icon;
    /**
     * Rows are 17 pixels tall plus 2 pixels of spacing, a pitch of 19.
     */
    private byte rowHeight = 17;
    private byte type;

    // 构造，接受类型 (1=单个图标, 2=图标列表)
    public ItemIcon(int type) {
        if (type == 1) {
            icon = ResourceLoader.loadImage("/res/item/s0");
        } else if (type == 2) {
            ResourceLoader.loadImage("/res/part/ib");

            icon = ResourceLoader.loadImage("/res/item/icon");
        }
        this.type = (byte)type;
    }

    // 绘制；类型 2 时 list 自下标 1 起为 (图标序号, 文字) 对
    public final void drawList(Graphics graphics, int startX, int startY, int count, String[] list) {
        // Every drawing position is shifted 50 pixels right of the given x.
        startX += 50;
        switch (type) {
            case 1:
                graphics.drawImage(icon, startX, startY, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                for (int item = 0; item < count; item++) {
                    TextRenderer.resetClip(graphics);
                    // Row i reads its label from list[2i + 2] and its icon index from list[2i +
                    // 1], so list needs 2 × count + 1 entries; the label starts 19 pixels right of
                    // the icon.
                    graphics.drawString(list[(item << 1) + 2], startX + rowHeight + 2, startY + item * (rowHeight + 2) + 2, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(startX, startY + item * (rowHeight + 2) + 3, 15, 15);
                    // Shifting the strip left by index × 15 puts the wanted cell inside the clip;
                    // icon index 3 draws the strip at startX + 1 − 45.
                    graphics.drawImage(icon, startX + 1 - Integer.parseInt(list[(item << 1) + 1]) * 15, startY + item * (rowHeight + 2) + 4, 0);
                }
                // Clears the last row's clip so later drawing is not confined to one cell.
                TextRenderer.resetClip(graphics);
                break;
        }
    }
}
