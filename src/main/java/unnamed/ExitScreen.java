/*
 * Runs a pop-up pause menu with two text options, "return to main menu" and "quit game", each
 * followed by a yes/no confirmation. The field state switches between option selection (0) and the
 * confirmation dialog (1). handleKey changes only state, focus and the cursor target, and paint
 * draws whatever those fields say. Images come from ResourceLoader in the constructor and
 * loadResources, which must run before the first paint because it creates panel. Leaving the menu
 * releases the images and clears the panel through Director.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

public final class ExitScreen extends BaseScreen {
    private PopupPanel panel;        // 弹出面板动画

    public ExitScreen() {
        ResourceLoader.loadImage("/res/part/9G");
        ResourceLoader.loadImage("/res/part/9GT");
        this.cursorImage = ResourceLoader.loadImage(this.cursorPath);
        this.returnMenuLabel = "回主菜单";
        this.quitLabel = "退出游戏";
    }

    private String cursorPath = "/res/part/m";   // 光标图片路径
    private Image cursorImage;      // 光标图片
    private String returnMenuLabel;      // "回主菜单" 标签文本
    private String quitLabel;      // "退出游戏" 标签文本
    private int cursorWidth = 67;       // 光标宽度
    private int lineHeight = Display.fontHeight;       // 文字行高（字体大小）
    private int panelHeight;       // 面板高度
    private Image buttonImage;        // 按钮底图（/res/part/yf）
    private Image confirmLabel;        // 左侧按钮文字图片
    private Image cancelLabel;        // 右侧按钮文字图片
    private Image selectedButton;        // 确认对话框中选中按钮的底图（/res/part/bf）
    private byte focusIndex;       // 选中项目索引：0=回主菜单, 1=退出游戏
    private byte state;       // 当前状态：0=菜单选择, 1=确认对话框
    private boolean confirmingReturn;       // 确认对话框状态：true=回主菜单确认, false=退出游戏确认
    private int drawX;             // 选中光标当前X坐标（平滑动画）
    private int drawY;             // 选中光标当前Y坐标（平滑动画）
    private int cursorX;             // 选中光标目标X坐标
    private int cursorY;             // 选中光标目标Y坐标

    public final void loadResources() {
        this.buttonImage = ResourceLoader.loadImage("/res/part/yf");
        this.confirmLabel = ResourceLoader.loadImage("/res/rfont/44");
        this.cancelLabel = ResourceLoader.loadImage("/res/rfont/45");
        this.selectedButton = ResourceLoader.loadImage("/res/part/bf");
        this.panelHeight = this.lineHeight << 2;
        // The panel is twice the cursor width and centred: (width − 67)/2 − 33, so on a 240-pixel
        // screen x = 86 − 33 = 53 and width = 134, spanning 53..187 around the centre at 120.
        this.panel = new PopupPanel(null, null, (Display.width - this.cursorWidth >> 1) - (this.cursorWidth >> 1), this.cursorWidth << 1);
        // The starting cursor target is just right of the centred text: 120 + 33 + 10 = 163 on a
        // 240-wide screen. It is reset to the same formula when a confirmation is cancelled.
        this.cursorX = (Display.width >> 1) + (this.cursorWidth >> 1) + 10;
        // Aims at the first third of a vertically centred panel; for example, height 320 and
        // panelHeight 64 give 128 + 21 = 149.
        this.cursorY = (Display.height - this.panelHeight >> 1) + this.panelHeight / 3;
    }

    public final void paint(Graphics g) {
        // Menu contents are drawn only on frames where drawFrame returns false. Anchor 17 is
        // Graphics HCENTER|TOP, so the labels are centred on the screen's middle column.
        if (!this.panel.drawFrame(g, this.panelHeight, 16)) {
            switch (this.state) {
                case 0:
                    g.setColor(8464399);

                    g.drawString(this.returnMenuLabel, Display.width >> 1, this.panel.y + this.panelHeight / 3 - (Display.fontHeight >> 1), 17);

                    g.drawString(this.quitLabel, Display.width >> 1, this.panel.y + (this.panelHeight / 3 << 1) - (Display.fontHeight >> 1), 17);

                    // Both buttons sit on the panel's bottom edge, centred on its left and right
                    // edges, and keep the unselected background while options are being chosen.
                    drawButtonPair(g, this.buttonImage, this.confirmLabel, this.panel.x - (this.buttonImage.getWidth() >> 1), this.panel.y + this.panelHeight - 5, 17, 4);


                    drawButtonPair(g, this.buttonImage, this.cancelLabel, this.panel.x + this.panel.width - (this.buttonImage.getWidth() >> 1), this.panel.y + this.panelHeight - 5, 17, 4);


                    drawCursor(g, this.cursorX, this.cursorY);
                    break;
                case 1:
                    g.setColor(10227728);
                    if (this.confirmingReturn) {
                        g.drawString("确定返回？", Display.width >> 1, (Display.height >> 1) - (Display.fontHeight >> 1), 17);
                    } else {
                        g.drawString("确定退出？", Display.width >> 1, (Display.height >> 1) - (Display.fontHeight >> 1), 17);
                    }
                    // focusIndex carries over from state 0, so choosing "quit" opens the dialog
                    // with the right-hand button highlighted.
                    if (this.focusIndex == 0) {
                        drawButtonPair(g, this.selectedButton, this.confirmLabel, this.panel.x - (this.buttonImage.getWidth() >> 1), this.panel.y + this.panelHeight - 5, 17, 4);
                    }
                    else {
                        drawButtonPair(g, this.buttonImage, this.confirmLabel, this.panel.x - (this.buttonImage.getWidth() >> 1), this.panel.y + this.panelHeight - 5, 17, 4);
                    }


                    if (this.focusIndex == 1) {
                        drawButtonPair(g, this.selectedButton, this.cancelLabel, this.panel.x + this.panel.width - (this.buttonImage.getWidth() >> 1), this.panel.y + this.panelHeight - 5, 17, 4);
                    }
                    else {
                        drawButtonPair(g, this.buttonImage, this.cancelLabel, this.panel.x + this.panel.width - (this.buttonImage.getWidth() >> 1), this.panel.y + this.panelHeight - 5, 17, 4);
                    }

                    // In the dialog the cursor's y is fixed 10 pixels below the panel, and only
                    // its x follows the focused button.
                    drawCursor(g, this.cursorX, this.panel.y + this.panelHeight + 10);
                    break;
            }
        }
    }

    public final void update() {
        // Cleanup happens only after the panel has been told to close (open false) and its extent
        // has shrunk to zero. It also resets MapScreen.drawMode to 0.
        if (!this.panel.open && this.panel.extent <= 0) {
            releaseImages();
            Director.pushPanel(null);
            MapScreen.drawMode = 0;
        }
    }

    public final void handleKey(int key) {
        switch (this.state) {
            case 0:
                switch (key) {
                    // These codes move focus to the upper option and retarget the cursor to the
                    // first third of the panel.
                    case 2:
                    case 116:
                    case 65536:
                        this.focusIndex = 0;
                        this.cursorY = this.panel.y + this.panelHeight / 3;
                        break;
                    case 16:
                    case 103:
                    case 4096:
                    case 32768:
                        // Confirming opens the dialog for whichever option has focus and moves the
                        // cursor to the matching panel edge: the left edge for return, the right
                        // edge for quit.
                        if (this.focusIndex == 0) {
                            this.confirmingReturn = true;
                            this.state = 1;
                            this.cursorX = this.panel.x;
                            break;
                        }
                        this.confirmingReturn = false;
                        this.state = 1;
                        this.cursorX = this.panel.x + this.panel.width;
                        break;


                    // These codes move focus to the lower option, at two thirds of the panel
                    // height.
                    case 98:
                    case 128:
                    case 131072:
                        this.focusIndex = 1;
                        this.cursorY = this.panel.y + (this.panelHeight / 3 << 1);
                        break;
                    // Code 8192 only starts the close animation; update() finishes the exit once
                    // it ends.
                    case 8192:
                        this.panel.open = false;
                        break;
                }
                break;
            case 1:
                switch (key) {
                    case 16:
                    case 103:
                    case 4096:
                    case 32768:
                        // Only the left button (focusIndex 0) carries out the action. Return
                        // clears the panel before switching to MainMenuScreen, while quit switches
                        // straight to QuitScreen.
                        if (this.focusIndex == 0) {
                            if (this.confirmingReturn) {
                                releaseImages();
                                Director.pushPanel(null);
                                Director.setScreen(new MainMenuScreen());
                            } else {
                                releaseImages();
                                Director.setScreen(new QuitScreen());
                            }
                            break;
                        }
                        // Confirming on the right button cancels the dialog and restores the
                        // state-0 layout with focus on the upper option.
                        this.confirmingReturn = true;
                        this.cursorY = this.panel.y + this.panelHeight / 3;
                        this.state = 0;
                        this.cursorX = (Display.width >> 1) + (this.cursorWidth >> 1) + 10;
                        this.focusIndex = 0;
                        break;

                    // Focus moves right or left between the two dialog buttons, and the cursor x
                    // follows the button edges.
                    case 32:
                    case 104:
                    case 524288:
                        this.focusIndex = 1;
                        this.cursorX = this.panel.x + this.panel.width;
                        break;
                    case 8:
                    case 102:
                    case 262144:
                        this.focusIndex = 0;
                        this.cursorX = this.panel.x;
                        break;


                    // Code 8192 in the dialog behaves like the cancel button, not like closing the
                    // panel.
                    case 8192:
                        this.confirmingReturn = true;
                        this.cursorY = this.panel.y + this.panelHeight / 3;
                        this.state = 0;
                        this.cursorX = (Display.width >> 1) + (this.cursorWidth >> 1) + 10;
                        this.focusIndex = 0;
                        break;
                }
                break;
        }
    }

    private void drawCursor(Graphics g, int targetX, int targetY) {
        // drawX and drawY keep the last drawn position between frames and are recomputed from it
        // and the target each paint through MathUtil. This is why handleKey sets only the target
        // fields.
        this.drawX = MathUtil.stepTowards(targetX, this.drawX);
        this.drawY = MathUtil.stepTowardsShort(targetY, this.drawY);
        g.drawImage(this.cursorImage, this.drawX, this.drawY, 36);
    }

    private static void drawButtonPair(Graphics g, Image background, Image label, int x, int y, int anchor, int offset) {
        g.drawImage(background, x, y, 0);
        g.drawImage(label, x + 17, y + 4, 0);
    }

    /**
     * The images are dropped before leaving so the screen holds no image references afterwards.
     */
    private void releaseImages() {
        this.cursorImage = null;
        this.buttonImage = null;
        this.confirmLabel = null;
        this.cancelLabel = null;
        this.selectedButton = null;
    }
}
