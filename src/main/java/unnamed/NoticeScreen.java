/*
 * A popup showing a single notice line centred on the screen. Any confirm or back key starts
 * closing the header panel. update then waits for the close to finish before removing the panel,
 * freeing images and putting the map back to draw mode 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.Director;

// 提示界面 — 此项服务尚未开放
public final class NoticeScreen extends BattleHud {

    private String[] notices = {"这项服务还没有开放！"};
    private String notice;

    public NoticeScreen(int index) {
        // The index selects from notices, which holds one entry, so only 0 is valid.
        this.notice = this.notices[index];
        this.panelHeight = 4 * (this.lineHeight + 2);
        this.slotPaths = new String[]{"/res/rfont/7"};
        this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
    }

    public final void loadResources() {
        ResourceLoader.loadImages(this.slotPaths);
    }

    final void drawExtras(Graphics g) {
        // Anchor 33 is HCENTER | BOTTOM, so the text sits just above the screen's centre.
        g.drawString(this.notice, this.viewWidth >> 1, this.viewHeight >> 1, 33);
    }

    public final void update() {
        // Waits until the panel is closed and its extent has shrunk to 0, so the closing animation
        // finishes first.
        if (!this.header.open && this.header.extent <= 0) {
            Director.pushPanel(null);
            ResourceLoader.releaseAll();
            MapScreen.drawMode = 0;
        }
    }

    // 确定或返回都关闭
    public final void handleKey(int key) {
        switch (key) {
            case 16:
            case 103:
            case 4096:
            case 32768:
            case 8192:
                this.header.open = false;
                return;
        }
    }
}
