package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.Director;

// 商店界面 — 列出出售的物品和价格，用金钱买下一个放进背包
public final class ShopScreen extends BattleHud {

    private byte[] itemIds;
    private ItemEntry[] entries;
    private String message;
    private int footerHeight;

    public ShopScreen(GameContext context, byte[] itemIds) {
        this.battleState = context;
        this.itemIds = itemIds;
        this.entries = new ItemEntry[itemIds.length];
        for (int i = 0; i < itemIds.length; ++i) {
            this.entries[i] = new ItemEntry(itemIds[i]);
        }
        this.listCount = itemIds.length;
        this.columnCount = 4;   // 4 行物品，第 5 行显示金钱
        this.bottomY = 7 * (this.lineHeight + 2);
        this.textStart = this.marginLeft + 10;
        this.textLimit = (this.viewHeight - this.bottomY >> 1) + (this.lineHeight + 2);
        this.slotPaths = new String[]{"/res/rfont/7"};
        this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.barWidth);
        this.footerHeight = 4 * (this.lineHeight + 2);
    }

    public final void loadResources() {
        ResourceLoader.loadImages(this.slotPaths);
        ResourceLoader.loadImages(this.numPaths);
    }

    final void drawExtras(Graphics g) {
        for (int row = 0; row < this.columnCount; ++row) {
            g.drawString(this.entries[row + this.rowCount].getName(), this.textStart, this.textLimit + row * (this.lineHeight + 3), 0);
            TextRenderer.drawNumber(g, ResourceLoader.getImage(this.numPaths[0]), this.marginLeft + this.barWidth - 48, this.textLimit + row * (this.lineHeight + 3) + 2, this.badgeWidth, this.badgeHeight, 4, String.valueOf(this.entries[row + this.rowCount].getPrice()));
        }
        g.drawString("金钱", this.textStart, this.textLimit + 4 * (this.lineHeight + 3), 0);
        TextRenderer.drawNumber(g, ResourceLoader.getImage(this.numPaths[0]), this.marginLeft + this.barWidth - 48, this.textLimit + 4 * (this.lineHeight + 3) + 2, this.badgeWidth, this.badgeHeight, 4, String.valueOf(this.battleState.getGold()));
        this.drawScrollBar(g, this.marginLeft + this.barWidth, this.header.y, this.bottomY, this.header.y + (this.bottomY - 40) * this.rowCount / (this.listCount - this.columnCount));
        if (this.footer == null) {
            this.drawPointer(g, this.marginLeft + this.barWidth - 40, this.textLimit + this.level * (this.lineHeight + 3) + this.lineHeight);
        } else if (!this.footer.drawFrame(g, this.footerHeight, this.headerHeight)) {
            g.drawString(this.message, this.viewWidth >> 1, this.viewHeight >> 1, 33);
        }
    }

    public final void update() {
        if (!this.header.open && this.header.openHeight <= 0) {
            Director.pushPanel(null);
            ResourceLoader.releaseAll();
            MapScreen.drawMode = 0;
        }
        if (this.footer != null && !this.footer.open && this.footer.openHeight <= 0) {
            this.footer = null;
        }
    }

    public final void handleKey(int key) {
        // 提示框打开时任意键关闭它
        if (this.footer != null) {
            this.footer.open = false;
            return;
        }
        switch (key) {
            case 2:
            case 116:
            case 65536:
                if (this.level > 0) {
                    --this.level;
                } else if (this.rowCount > 0) {
                    --this.rowCount;
                }
                return;
            case 98:
            case 128:
            case 131072:
                if (this.level < this.columnCount - 1) {
                    ++this.level;
                } else if (this.level + this.rowCount < this.listCount - 1) {
                    ++this.rowCount;
                }
                return;
            case 16:
            case 103:
            case 4096:
            case 32768:
                // 买下一个：金钱不够则拒绝
                this.listSelection = this.level + this.rowCount;
                if (this.battleState.getGold() < this.entries[this.listSelection].getPrice()) {
                    this.message = "金钱不足！";
                } else {
                    this.battleState.setGold(this.battleState.getGold() - this.entries[this.listSelection].getPrice());
                    this.battleState.getSpiritBox().addItem(this.itemIds[this.listSelection], 1);
                    this.message = "买下了" + this.entries[this.listSelection].getName();
                }
                this.footer = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft + 30, this.barWidth - 60);
                return;
            case 8192:
                this.header.open = false;
                return;
        }
    }
}
