package engineModule;

import javax.microedition.lcdui.Graphics;

// 屏幕基类 — 由 Director 驱动的各层屏幕
public class BaseScreen {

    // 加载期间显示的屏幕（可为空）
    BaseScreen loading;
    // loadResources() 是否已执行
    boolean loaded;

    public BaseScreen() {
    }

    // 构造，loadResources() 执行期间显示 loading
    public BaseScreen(BaseScreen loading) {
        this.loading = loading;
    }

    // 绘制到画布
    public void paint(Graphics g) {
    }

    // 帧更新
    public void update() {
    }

    // 按键(键值)
    public void handleKey(int key) {
    }

    // 松开按键(键值)
    public void keyReleased(int key) {
    }

    // 首次更新或绘制前加载资源
    public void loadResources() {
    }

    // 被替换时释放资源
    public void dispose() {
    }
}
