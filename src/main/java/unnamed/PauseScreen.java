/*
 * An overlay that blacks out the screen and animates a popup frame. Once the frame is done, it
 * shows a pause label and a line that blinks on and off. Any key restarts the current music and
 * removes the overlay from its owner and from the Director.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;

// 暂停场景 — 显示暂停标签并闪烁显示分享提示
public final class PauseScreen extends BaseScreen {

    private PopupPanel pauseMenu;

    private int boxSize = 67;
    private byte frame;
    private boolean blink;
    private GameBootScene owner;

    // 构造，接受所属场景
    public PauseScreen(GameBootScene ownerRef) {
        owner = ownerRef;
        ResourceLoader.loadImage("/res/part/9G");
        ResourceLoader.loadImage("/res/part/9GT");
        // Because - binds tighter than >>, x is ((width − 67) >> 1) − 33; at width 240 that is 86
        // − 33 = 53, for a panel 134 wide.
        pauseMenu = new PopupPanel(null, null, (Display.width - boxSize >> 1) - (boxSize >> 1), boxSize << 1);
    }

    // 加载资源（无）
    public final void loadResources() {

    }

    // 绘制到画布
    public final void paint(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Display.width, Display.height);

        // While drawFrame returns true, the label and blinking line are not drawn.
        if (pauseMenu.drawFrame(graphics, (5 * Display.fontHeight), 0x10)) {
            return;
        }

        graphics.setColor(0x81280f);
        graphics.drawString("暂停中...", Display.width >> 1, (Display.height >> 1) - Display.fontHeight, Graphics.HCENTER | Graphics.TOP);

        frame++;
        // The blink flips every fifth paint; frame is a byte, so after 127 it wraps negative and
        // the rhythm shifts once.
        if (frame % 5 == 0) {
            blink = !blink;
        }

        if (blink) {
            graphics.drawString("portal.example分享", Display.width >> 1, (Display.height >> 1) + 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // 按键(键值)：任意键恢复背景音乐并关闭暂停
    public final void handleKey(int keyCode) {
        InputState.playMusic(InputState.currentMusic(), -1);

        // Both references are cleared so that the owner and the Director stop routing paint and
        // keys here.
        owner.pauseScreen = null;
        Director.setOverlay(null);
        return;
    }
}
