package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engineModule.Director;

// 物品界面 — 对主角或首发精灵使用背包里的恢复物品
public final class SkillScreen extends BattleHud {

    private String emptyText = "没有可以使用的物品！";
    /**
     * The positions are stored as Strings and parsed with Integer.parseInt on every lookup.
     */
    private Vector itemIds;     // 可用物品在背包中的序号
    private Vector entries;
    private String[] targetNames = new String[2];   // 0 主角 1 首发精灵
    private byte targetCount;
    private byte target;
    private String message;
    private int dialogHeight;

    public SkillScreen(GameContext context, HudBar[] bars) {
        this.battleState = context;
        this.panelHeight = 7 * (this.lineHeight + 2);
        this.textX = this.marginLeft + 10;
        this.listTop = (this.viewHeight - this.panelHeight >> 1) + (this.lineHeight + 2);
        this.slotPaths = new String[]{"/res/rfont/7"};
        this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
        this.dialogHeight = 4 * (this.lineHeight + 2);
        this.loadList();
    }

    public final void loadResources() {
        ResourceLoader.loadImages(this.slotPaths);
        ResourceLoader.loadImages(this.valueFontPaths);
    }

    /**
     * Index is a list position; the stored string is parsed to a bag position each call.
     */
    private Mover2 getStack(int index) {
        return this.battleState.getSpiritBox().getItemStack(Integer.parseInt((String)this.itemIds.elementAt(index)));
    }

    // 取得背包里可用的物品，光标回到第一行
    private void loadList() {
        this.itemIds = this.battleState.getSpiritBox().listUsable();
        this.listCount = this.itemIds.size();
        this.entries = new Vector();
        for (int i = 0; i < this.listCount; ++i) {
            this.entries.addElement(new ItemEntry(this.getStack(i).getX()));
        }
        // Up to 5 rows; unlike the shop there is no gold row.
        this.visibleRows = (byte)(this.listCount < 5 ? this.listCount : 5);
        // Called again after every use, so the cursor returns to the top and the list may have
        // shrunk.
        this.level = 0;
        this.topRow = 0;
    }

    final void drawExtras(Graphics g) {
        // With an empty list visibleRows is 0, so only this message is drawn.
        if (this.listCount == 0) {
            g.drawString(this.emptyText, this.viewWidth >> 1, this.viewHeight >> 1, 33);
        }
        for (int row = 0; row < this.visibleRows; ++row) {
            g.drawString(((ItemEntry)this.entries.elementAt(row + this.topRow)).getName(), this.textX, this.listTop + row * (this.lineHeight + 3), 0);
            TextRenderer.drawNumber(g, ResourceLoader.getImage(this.valueFontPaths[0]), this.marginLeft + this.panelWidth - 48, this.listTop + row * (this.lineHeight + 3) + 2, this.badgeWidth, this.badgeHeight, 4, String.valueOf(this.getStack(row + this.topRow).getY()));
        }
        if (this.listCount > this.visibleRows) {
            this.drawScrollBar(g, this.marginLeft + this.panelWidth, this.header.y, this.panelHeight, this.header.y + (this.panelHeight - 40) * this.topRow / (this.listCount - this.visibleRows));
        }
        // State 0 is the item list, 1 the target choice, anything else the result message.
        switch (this.state) {
            case 0:
                if (this.listCount != 0) {
                    this.drawPointer(g, this.marginLeft + this.panelWidth - 40, this.listTop + this.level * (this.lineHeight + 3) + this.lineHeight);
                }
                break;
            case 1:     // 选择使用对象
                if (!this.dialogPanel.drawFrame(g, this.dialogHeight, this.headerHeight)) {
                    // The first name is anchored by its bottom 2 px above centre, the second by
                    // its top 2 px below it.
                    g.drawString(this.targetNames[0], this.viewWidth >> 1, (this.viewHeight >> 1) - 2, 33);
                    if (this.targetCount > 1) {
                        g.drawString(this.targetNames[1], this.viewWidth >> 1, (this.viewHeight >> 1) + 2, 17);
                    }
                    // The pointer moves down one (lineHeight + 4) row per target.
                    this.drawPointer(g, this.dialogPanel.x + this.dialogPanel.width - 40, (this.viewHeight >> 1) + this.target * (this.lineHeight + 4));
                }
                break;
            default:    // 使用结果
                if (!this.dialogPanel.drawFrame(g, this.dialogHeight, this.headerHeight)) {
                    g.drawString(this.message, this.viewWidth >> 1, this.viewHeight >> 1, 33);
                }
                break;
        }
    }

    public final void update() {
        if (!this.header.open && this.header.extent <= 0) {
            Director.pushPanel(null);
            ResourceLoader.releaseAll();
            MapScreen.drawMode = 0;
        }
        // Whether it held the target choice or the result, the box closing returns to the list.
        if (this.dialogPanel != null && !this.dialogPanel.open && this.dialogPanel.extent <= 0) {
            this.dialogPanel = null;
            this.state = 0;
        }
    }

    public final void handleKey(int key) {
        switch (this.state) {
            case 0:     // 物品列表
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
                        // Confirm is ignored on an empty list, so selectedIndex always points into
                        // it.
                        if (this.listCount != 0) {
                            this.selectedIndex = this.level + this.topRow;
                            this.targetNames[0] = this.battleState.getName();
                            this.targetCount = 1;
                            // A second target exists only when there are active spirits; spirit 0
                            // is the one offered.
                            if (!this.battleState.getSpiritBox().getActiveSpirits().isEmpty()) {
                                // Without a spirit, targetNames[1] may keep an earlier name, but
                                // targetCount 1 stops it being drawn or chosen.
                                this.targetNames[1] = this.battleState.getSpiritBox().getSpirit(0).getName();
                                this.targetCount = 2;
                            }
                            this.target = 0;
                            this.dialogPanel = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft + 30, this.panelWidth - 60);
                            this.state = 1;
                        }
                        return;
                    case 8192:
                        this.header.open = false;
                        return;
                }
                return;
            case 1:     // 选择对象
                switch (key) {
                    case 2:
                    case 116:
                    case 65536:
                        // Up picks the first target and down the last; with one target both give
                        // 0.
                        this.target = 0;
                        return;
                    case 98:
                    case 128:
                    case 131072:
                        this.target = (byte)(this.targetCount - 1);
                        return;
                    case 16:
                    case 103:
                    case 4096:
                    case 32768:
                        this.useItem();
                        return;
                    case 8192:
                        this.dialogPanel.open = false;
                        return;
                }
                return;
            default:    // 任意键关闭结果
                this.dialogPanel.open = false;
                return;
        }
    }

    // 恢复对象的体力（精灵还恢复法力），背包里少一个，地图上的状态条随后重建
    private void useItem() {
        // The entry and bag position must be read before loadList replaces entries and itemIds.
        ItemEntry entry = (ItemEntry)this.entries.elementAt(this.selectedIndex);
        // Target 0 passes a null spirit, which restores the hero.
        restore(this.battleState, this.target == 0 ? null : this.battleState.getSpiritBox().getSpirit(0), entry);
        this.battleState.getSpiritBox().removeItem(Integer.parseInt((String)this.itemIds.elementAt(this.selectedIndex)), 1);
        GameState.rebuildHud = true;
        this.message = this.targetNames[this.target] + "使用了" + entry.getName();
        this.state = 2;
        // The list is rebuilt because the removal can change which items are usable.
        this.loadList();
    }

    // 道具恢复主角(spirit 为 null)的体力，或精灵的体力和法力；战斗中也用
    static void restore(GameContext hero, MessageEntry spirit, ItemEntry entry) {
        if (spirit == null) {
            hero.setHp(Math.min(hero.getHp() + entry.getValue(ItemEntry.HP), hero.getMaxHp()));
        } else {
            spirit.setHp(Math.min(spirit.getHp() + entry.getValue(ItemEntry.HP), spirit.getMaxHp()));
            spirit.setMp(Math.min(spirit.getMp() + entry.getValue(ItemEntry.MP), spirit.getMaxMp()));
        }
    }
}
