/*
 * Lists items for sale with their prices, plus the player's gold on a fifth row, inside a
 * BattleHud panel. Each confirm buys one of the selected item. The constructor builds one
 * ItemEntry per id and shows at most four rows, which the inherited moveListCursor scrolls through
 * level and topRow. Confirm deducts the gold and adds the item to the SpiritBox bag, or refuses
 * when gold is short, then opens a message popup; while that popup exists, any key only closes it.
 * update drops the popup after it shrinks and pops the screen after the header shrinks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.Director;

// 商店界面 — 列出出售的物品和价格，用金钱买下一个放进背包
public final class ShopScreen extends BattleHud {

    private byte[] itemIds;
    private ItemEntry[] entries;
    private String message;
    private int dialogHeight;

    public ShopScreen(GameContext context, byte[] itemIds) {
        this.battleState = context;
        this.itemIds = itemIds;
        this.entries = new ItemEntry[itemIds.length];
        for (int i = 0; i < itemIds.length; ++i) {
            this.entries[i] = new ItemEntry(itemIds[i]);
        }
        this.listCount = itemIds.length;
        this.visibleRows = (byte) Math.min(4, itemIds.length);   // 至多 4 行物品，第 5 行显示金钱
        this.panelHeight = 7 * (this.lineHeight + 2);
        this.textX = this.marginLeft + 10;
        // The panel is seven rows tall, and the list starts one row below the top of the
        // vertically centred panel.
        this.listTop = (this.viewHeight - this.panelHeight >> 1) + (this.lineHeight + 2);
        this.slotPaths = new String[]{"/res/rfont/7"};
        this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
        this.dialogHeight = 4 * (this.lineHeight + 2);
    }

    public final void loadResources() {
        ResourceLoader.loadImages(this.slotPaths);
        ResourceLoader.loadImages(this.valueFontPaths);
    }

    final void drawExtras(Graphics g) {
        for (int row = 0; row < this.visibleRows; ++row) {
            // Row r shows entry topRow + r, so the visible rows scroll through the entries; rows
            // are lineHeight + 3 apart.
            g.drawString(this.entries[row + this.topRow].getName(), this.textX, this.listTop + row * (this.lineHeight + 3), 0);
            // Prices are drawn in the bitmap number font, 48 pixels in from the panel's right
            // edge.
            TextRenderer.drawNumber(g, ResourceLoader.getImage(this.valueFontPaths[0]), this.marginLeft + this.panelWidth - 48, this.listTop + row * (this.lineHeight + 3) + 2, this.badgeWidth, this.badgeHeight, 4, String.valueOf(this.entries[row + this.topRow].getPrice()));
        }
        g.drawString("金钱", this.textX, this.listTop + 4 * (this.lineHeight + 3), 0);
        TextRenderer.drawNumber(g, ResourceLoader.getImage(this.valueFontPaths[0]), this.marginLeft + this.panelWidth - 48, this.listTop + 4 * (this.lineHeight + 3) + 2, this.badgeWidth, this.badgeHeight, 4, String.valueOf(this.battleState.getGold()));
        // The scroll bar appears only when there are more entries than visible rows. The thumb
        // offset is (panelHeight - 40) * topRow / (listCount - visibleRows). E.g. 6 items, 4 rows
        // and topRow 1 put the thumb halfway along.
        if (this.listCount > this.visibleRows) {
            this.drawScrollBar(g, this.marginLeft + this.panelWidth, this.header.y, this.panelHeight, this.header.y + (this.panelHeight - 40) * this.topRow / (this.listCount - this.visibleRows));
        }
        // While no popup is open, the pointer marks cursor row level. While one is open, the
        // message is drawn at screen centre whenever drawFrame returns false.
        if (this.dialogPanel == null) {
            this.drawPointer(g, this.marginLeft + this.panelWidth - 40, this.listTop + this.level * (this.lineHeight + 3) + this.lineHeight);
        } else if (!this.dialogPanel.drawFrame(g, this.dialogHeight, this.headerHeight)) {
            g.drawString(this.message, this.viewWidth >> 1, this.viewHeight >> 1, 33);
        }
    }

    public final void update() {
        if (!this.header.open && this.header.extent <= 0) {
            Director.pushPanel(null);
            ResourceLoader.releaseAll();
            MapScreen.drawMode = 0;
        }
        // Clearing the finished popup lets keys reach the list again.
        if (this.dialogPanel != null && !this.dialogPanel.open && this.dialogPanel.extent <= 0) {
            this.dialogPanel = null;
        }
    }

    public final void handleKey(int key) {
        // 提示框打开时任意键关闭它
        if (this.dialogPanel != null) {
            this.dialogPanel.open = false;
            return;
        }
        switch (key) {
            case 2:
            case 116:
            case 65536:
                this.moveListCursor(-1);
                return;
            case 98:
            case 128:
            case 131072:
                this.moveListCursor(1);
                return;
            case 16:
            case 103:
            case 4096:
            case 32768:
                // 买下一个：金钱不够则拒绝
                this.selectedIndex = this.level + this.topRow;
                // Gold equal to the price is enough, and that purchase leaves zero gold.
                if (this.battleState.getGold() < this.entries[this.selectedIndex].getPrice()) {
                    this.message = "金钱不足！";
                } else {
                    this.battleState.setGold(this.battleState.getGold() - this.entries[this.selectedIndex].getPrice());
                    this.battleState.getSpiritBox().addItem(this.itemIds[this.selectedIndex], 1);
                    this.message = "买下了" + this.entries[this.selectedIndex].getName();
                }
                // A new popup is made for both outcomes, 30 pixels narrower on each side than the
                // list panel.
                this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft + 30, this.panelWidth - 60);
                return;
            case 8192:
                this.header.open = false;
                return;
        }
    }
}
