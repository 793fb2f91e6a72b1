/*
 * Runs the game as a MIDlet. The full-screen canvas maps key codes through Display.map and queues
 * them. A loop thread started by startApp runs frame() about every 66 ms while holding the keys
 * lock. Each frame handles a pending pause, gives queued keys and held-key repeats to the topmost
 * layer, updates that layer, and renders the layers into an off-screen buffer that the canvas then
 * copies. The static layer setters take the same lock, so layer changes land between frames.
 * Screens load lazily through prepare().
 */
package engineModule;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// 导演 — MIDlet、全屏画布、帧循环与屏幕各层
// 层次（自下而上）：基础屏幕 screen、面板 panel（画在冻结的快照上）、对话框 dialog、遮罩 overlay
public abstract class Director extends MIDlet implements Runnable {

    // 每帧毫秒数
    private static final int FRAME_TIME = 66;
    // 按住多少帧后开始重复
    private static final int REPEAT_DELAY = 6;

    private static Director midlet;

    /**
     * The layers are static and are touched only under the keys lock. Keys and updates go to the
     * highest non-null layer (overlay, dialog, panel, then screen), while drawing goes from bottom
     * to top.
     */
    private static BaseScreen screen;
    private static BaseScreen panel;
    private static BaseScreen dialog;
    private static BaseScreen overlay;
    // 等待释放的旧基础屏幕
    private static BaseScreen disposed;
    // 面板层下冻结的画面
    private static Image frozen;
    // 正在后台加载的屏幕
    private static BaseScreen loadingScreen;

    // 按键队列：正数为按下，负数为松开
    private static Vector keys = new Vector();
    private static int heldKey;
    private static int heldFrames;

    private final GameCanvas canvas;
    /**
     * Sized once from Display.width and Display.height, so those must be set before the Director
     * is created.
     */
    private final Image buffer;
    private boolean running;
    private boolean shown;
    private boolean interrupted;

    public Director(BaseScreen first) {
        midlet = this;
        this.canvas = new GameCanvas();
        this.buffer = Image.createImage(Display.width, Display.height);
        screen = first;
    }

    // 中断时（暂停或被隐藏）调用
    public abstract void start();

    // 中断后显示遮罩
    public abstract void showCover();

    protected void startApp() {
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.canvas);
        // The running flag stops a resume from starting a second loop thread.
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        this.interrupted = true;
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
    }

    // 结束程序
    public static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // 设置基础屏幕，同时关闭面板与对话框
    public static void setScreen(BaseScreen next) {
        synchronized (keys) {
            // The old base screen is parked in disposed and released by prepare() just before the
            // new one loads. Passing the current screen again disposes nothing, but it still
            // closes the panel and dialog.
            if (screen != next) {
                disposed = screen;
            }
            screen = next;
            close(panel);
            close(dialog);
            panel = null;
            dialog = null;
            frozen = null;
        }
    }

    // 面板层；null 关闭
    public static void pushPanel(BaseScreen next) {
        synchronized (keys) {
            // Clearing the panel also drops the frozen background, so the base screen is painted
            // live again. Swapping one panel for another keeps the old snapshot.
            if (panel != next) {
                close(panel);
            }
            panel = next;
            if (next == null) {
                frozen = null;
            }
        }
    }

    // 对话框层，画在实时的基础屏幕上；null 关闭
    public static void showDialog(BaseScreen next) {
        synchronized (keys) {
            if (dialog != next) {
                close(dialog);
            }
            dialog = next;
        }
    }

    // 遮罩层（暂停），最上层；null 关闭
    public static void setOverlay(BaseScreen next) {
        synchronized (keys) {
            overlay = next;
        }
    }

    // 冻结基础屏幕当前的画面，作为面板层的背景
    public static void snapshot(int w, int h) {
        synchronized (keys) {
            // If the base screen is still loading in the background, frozen stays an unpainted
            // image.
            frozen = Image.createImage(w, h);
            if (screen != null && prepare(screen)) {
                Graphics g = frozen.getGraphics();
                g.setClip(0, 0, w, h);
                screen.paint(g);
            }
        }
    }

    private static void close(BaseScreen old) {
        if (old != null) {
            old.dispose();
        }
    }

    // 最上层屏幕，按键与更新只给它
    private static BaseScreen top() {
        if (overlay != null) {
            return overlay;
        }
        if (dialog != null) {
            return dialog;
        }
        if (panel != null) {
            return panel;
        }
        return screen;
    }

    // 首次使用前加载资源；返回屏幕是否可用
    private static boolean prepare(final BaseScreen s) {
        if (s.loaded) {
            return true;
        }
        if (s == screen && disposed != null) {
            BaseScreen old = disposed;
            disposed = null;
            old.dispose();
        }
        // Without a loading screen, loading runs synchronously on the calling thread, and loaded
        // is set before loadResources() starts.
        if (s.loading == null) {
            s.loaded = true;
            s.loadResources();
            return true;
        }
        // The background load starts only once per screen. The loading screen is prepared
        // synchronously so paint() can draw it in place of s, and this method returns false until
        // loaded is set.
        if (loadingScreen != s) {
            loadingScreen = s;
            prepare(s.loading);
            new Thread() {
                public void run() {
                    s.loadResources();
                    synchronized (keys) {
                        s.loaded = true;
                        // Clears loadingScreen only if no other screen has started loading in the
                        // meantime.
                        if (loadingScreen == s) {
                            loadingScreen = null;
                        }
                    }
                }
            }.start();
        }
        return false;
    }

    public void run() {
        while (this.running) {
            long begin = System.currentTimeMillis();
            synchronized (keys) {
                try {
                    frame();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            // A frame that took 50 ms sleeps 16 ms, and one that took 80 ms sleeps the 1 ms
            // minimum.
            long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void frame() {
        if (this.interrupted) {
            this.interrupted = false;
            start();
            showCover();
        }
        while (keys.size() > 0) {
            int key = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            // The top layer is looked up per key, so a key that opens a dialog sends the later
            // queued keys to it. Keys for a layer that is still loading are dropped.
            BaseScreen s = top();
            if (s == null || !prepare(s)) {
                continue;
            }
            if (key > 0) {
                s.handleKey(key);
            } else {
                s.keyReleased(-key);
            }
        }
        if (heldKey != 0) {
            heldFrames++;
            BaseScreen s = top();
            // 持续动作的键从按下后的下一帧起重复
            if ((Display.repeatKey == heldKey && heldFrames > 1 || heldFrames > REPEAT_DELAY) && s != null && prepare(s)) {
                s.handleKey(heldKey);
            }
        }
        BaseScreen s = top();
        if (s != null) {
            if (prepare(s)) {
                s.update();
            } else if (s == screen && s.loading != null) {
                s.loading.update();
            }
        }
        render(this.buffer.getGraphics());
    }

    private static void render(Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        // While a panel has a snapshot, the frozen image replaces the live base screen.
        if (panel != null && frozen != null) {
            g.drawImage(frozen, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            paint(g, screen);
        }
        paint(g, panel);
        paint(g, dialog);
        paint(g, overlay);
    }

    private static void paint(Graphics g, BaseScreen s) {
        if (s == null) {
            return;
        }
        // A layer that is not yet ready is drawn as its loading screen, or skipped if it has none.
        if (!prepare(s)) {
            s = s.loading;
            if (s == null) {
                return;
            }
        }
        g.setClip(0, 0, Display.width, Display.height);
        s.paint(g);
    }

    private final class GameCanvas extends Canvas {

        GameCanvas() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Unmapped codes are ignored. A new press becomes the held key and restarts its frame
         * count.
         */
        protected void keyPressed(int keyCode) {
            int key = Display.map(this, keyCode);
            if (key != 0) {
                synchronized (keys) {
                    keys.addElement(new Integer(key));
                    heldKey = key;
                    heldFrames = 0;
                }
            }
        }

        protected void keyReleased(int keyCode) {
            int key = Display.map(this, keyCode);
            if (key != 0) {
                synchronized (keys) {
                    keys.addElement(new Integer(-key));
                    if (heldKey == key) {
                        heldKey = 0;
                    }
                    // Because repeatKey is cleared on release, a screen must call Display.keyEvent
                    // again for the next hold to repeat early.
                    if (Display.repeatKey == key) {
                        Display.repeatKey = 0;
                    }
                }
            }
        }

        protected void showNotify() {
            shown = true;
        }

        protected void hideNotify() {
            if (shown) {
                interrupted = true;
            }
        }
    }
}
