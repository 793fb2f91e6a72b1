/*
 * Shows a two-choice popup over the cover image that either toggles music or confirms quitting.
 * The constructor sets the prompt, the labels and the starting choice. loadResources must run
 * before paint because it builds the panel. Left and right move the choice, confirm applies it and
 * back only closes. Once the panel has fully shrunk, update frees the images and returns to the
 * main menu, but confirming quit replaces the screen at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

// 主菜单的选择场景 — 模式 0：音乐开关；模式 1：确认退出游戏
public final class SelectScene extends BaseScreen {

    private byte mode;
    private byte selected;          // 0=左（开启/确定），1=右（关闭/取消）
    private String prompt;
    private String[] labels;
    private Image backgroundImage;
    private Image cursorImage;
    private PopupPanel panel;
    private int panelHeight = Display.fontHeight << 2;

    public SelectScene(int mode) {
        this.mode = (byte) mode;
        if (mode == 0) {
            this.prompt = "音乐";
            this.labels = new String[]{"开启", "关闭"};
            // Starts on the current sound setting, so confirming without moving keeps it.
            this.selected = (byte) (InputState.isSoundOn() ? 0 : 1);
        } else {
            this.prompt = "确定退出？";
            this.labels = new String[]{"确定", "取消"};
            // Quitting defaults to cancel.
            this.selected = 1;
        }
    }

    public final void loadResources() {
        this.backgroundImage = ResourceLoader.loadImage("/res/cover/1");
        this.cursorImage = ResourceLoader.loadImage("/res/part/m");
        ResourceLoader.loadImage("/res/part/9G");
        ResourceLoader.loadImage("/res/part/9GT");
        // The panel is centred horizontally: it starts a quarter of the way across and spans half
        // the screen.
        this.panel = new PopupPanel(null, null, Display.width >> 2, Display.width >> 1);
    }

    public final void paint(Graphics g) {
        g.drawImage(this.backgroundImage, 0, 0, 0);
        // Nothing else is drawn while drawFrame returns true.
        if (this.panel.drawFrame(g, this.panelHeight, 16)) {
            return;
        }
        g.setColor(8464399);
        g.drawString(this.prompt, Display.width >> 1, this.panel.y + (Display.fontHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 2; i++) {
            // The choices sit at one quarter and three quarters of the panel width: i = 0 gives
            // width / 4, i = 1 gives 3 * width / 4.
            int x = this.panel.x + (this.panel.width >> 2) * ((i << 1) + 1);
            // Both labels share one row, fontHeight + 4 above the panel bottom. The cursor is
            // bottom-anchored at the same point, so it sits just above the highlighted label.
            int y = this.panel.y + this.panelHeight - Display.fontHeight - 4;
            g.setColor(this.selected == i ? 0xFFFFFF : 8464399);
            g.drawString(this.labels[i], x, y, Graphics.HCENTER | Graphics.TOP);
            if (this.selected == i) {
                g.drawImage(this.cursorImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    public final void update() {
        if (!this.panel.open && this.panel.extent <= 0) {
            ResourceLoader.releaseAll();
            Director.setScreen(new MainMenuScreen());
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            case 8:
            case 102:
            case 262144:
                this.selected = 0;
                break;
            case 32:
            case 104:
            case 524288:
                this.selected = 1;
                break;
            case 16:
            case 103:
            case 4096:
            case 32768:
                // In quit mode only confirm on choice 0 leaves directly; cancel falls through and
                // closes the panel, as in music mode.
                if (this.mode == 1) {
                    if (this.selected == 0) {
                        // Returns straight away, skipping the close animation and the main-menu
                        // switch in update.
                        Director.setScreen(new QuitScreen());
                        return;
                    }
                } else if (this.selected == 0) {
                    InputState.enableSound();
                } else {
                    InputState.disableSound();
                }
                this.panel.open = false;
                break;
            // Back closes without changing the sound setting.
            case 8192:
                this.panel.open = false;
                break;
        }
    }
}
