/*
 * A yes/no healing popup. Left and right move menuIndex between 0 and lastSlot. Confirming choice
 * 0 sets the hero's HP to its maximum and every spirit's HP and MP to their maxima, asks the map
 * to rebuild the HUD and replaces the message, while the popup stays open. Confirming choice 1, or
 * pressing back, starts closing it. update removes the popup once the close has finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.Director;

// 治疗界面 — 为主角和全部精灵恢复体力与法力
public final class NpcMenuScreen extends BattleHud {

    private String message = "要恢复主角和精灵的体力吗？";

    public NpcMenuScreen(GameContext context) {
        this.battleState = context;
        this.panelHeight = 4 * (this.lineHeight + 2);
        // Choice 1 is the last button, which caps right-key movement.
        this.lastSlot = 1;
        this.slotPaths = new String[]{"/res/rfont/24", "/res/rfont/7"};
        this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
    }

    public final void loadResources() {
        ResourceLoader.loadImages(this.slotPaths);
    }

    final void drawExtras(Graphics g) {
        g.drawString(this.message, this.viewWidth >> 1, this.viewHeight >> 1, 33);
        // The pointer is drawn at drawX, drawY, so it marks the current choice.
        this.drawPointer(g, this.drawX, this.drawY + 5);
    }

    public final void update() {
        if (!this.header.open && this.header.extent <= 0) {
            Director.pushPanel(null);
            ResourceLoader.releaseAll();
            MapScreen.drawMode = 0;
        }
    }

    // 左右选按钮：0 恢复 - 1 返回
    public final void handleKey(int key) {
        switch (key) {
            // Each group of key codes triggers the same action; this group moves left, and the
            // next group moves right.
            case 8:
            case 102:
            case 262144:
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                }
                return;
            case 32:
            case 104:
            case 524288:
                if (this.menuIndex < this.lastSlot) {
                    ++this.menuIndex;
                }
                return;
            case 16:
            case 103:
            case 4096:
            case 32768:
                if (this.menuIndex == 0) {
                    SpiritBox box = this.battleState.getSpiritBox();
                    // Only the hero's HP is set here; spirits get both HP and MP below.
                    this.battleState.setHp(this.battleState.getMaxHp());
                    for (int i = 0; i < box.getSpiritCount(); ++i) {
                        box.getSpirit(i).setHp(box.getSpirit(i).getMaxHp());
                        box.getSpirit(i).setMp(box.getSpirit(i).getMaxMp());
                    }
                    // Tells the map to rebuild its status bar, because the HP values shown there
                    // are now out of date.
                    GameState.rebuildHud = true;
                    this.message = "已经全部恢复了！";
                    // Returning keeps the popup open so the new message shows; confirming 0 again
                    // heals again.
                    return;
                }
                this.header.open = false;
                return;
            // Back closes whichever choice is selected.
            case 8192:
                this.header.open = false;
                return;
        }
    }
}
