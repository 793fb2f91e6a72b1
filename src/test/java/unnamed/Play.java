/*
 * Drives the game from tests the way a player would: each key goes through Host and is followed by
 * a sleep counted in frames, so the game thread can act on it before the test reads any state.
 * Screens are read by reflection from static fields of Director, one field per layer, and top()
 * checks those layers from overlay down to screen. The wait helpers poll once per frame and call
 * JUnit fail when time runs out, so a test stops at the first wait that does not come true.
 */
package unnamed;

import java.lang.reflect.Field;

import engineModule.BaseScreen;
import engineModule.Director;

import static org.junit.Assert.fail;

// 测试工具：像玩家一样按键，并读出导演各层上的屏幕
final class Play {

    /**
     * Key codes passed unchanged to Host; every scripted key sequence in the tests is built from
     * these constants.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    // 一帧的毫秒数（与 Director 相同）
    static final int FRAME = 66;

    /**
     * Reads a field declared directly on owner, not an inherited one, and forces access to it.
     * target is null for static fields, and any reflection error is rethrown unchecked so the test
     * fails at the call.
     */
    static Object get(Class owner, Object target, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same lookup as get, but writes value; a primitive field takes its boxed form, as with set on
     * any Field.
     */
    static void set(Class owner, Object target, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static BaseScreen layer(String name) {
        // Layers are static fields of Director, hence the null target; name must match the field
        // name exactly.
        return (BaseScreen) get(Director.class, null, name);
    }

    // 最上层屏幕（遮罩、对话框、面板、基础屏幕）
    static BaseScreen top() {
        // Order matters: the first non-null layer wins, so an open dialog hides the panel and the
        // base screen beneath it.
        String[] names = {"overlay", "dialog", "panel", "screen"};
        for (int i = 0; i < names.length; i++) {
            if (layer(names[i]) != null) {
                return layer(names[i]);
            }
        }
        return null;
    }

    static void frames(int n) {
        try {
            // Sleeps n times 66 ms of wall time and does not step the game itself, so every wait
            // relies on the game thread keeping pace.
            Thread.sleep(n * FRAME);
        } catch (InterruptedException e) {
        }
    }

    static void key(int keyCode) {
        Host.key(keyCode);
        // Two frames give the game loop time to take the press before the next key or assertion.
        frames(2);
    }

    static void keys(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    // 按住 n 帧后松开
    static void hold(int keyCode, int n) {
        Host.press(keyCode);
        frames(n);
        Host.release(keyCode);
        frames(2);
    }

    // 等到最上层是 type 类型的屏幕
    static BaseScreen waitTop(Class type, int seconds) {
        // seconds * 1000 / FRAME polls of one frame each, for example 5 seconds gives 5000 / 66 =
        // 75 polls.
        for (int i = 0; i < seconds * 1000 / FRAME; i++) {
            if (type.isInstance(top())) {
                return top();
            }
            frames(1);
        }
        // fail throws, so the return below is only reached by the compiler.
        fail("top layer is " + top() + ", not " + type.getName());
        return null;
    }

    // 等屏幕的 loadResources() 跑完（加载中按键会被丢掉），最多 n 帧
    static void waitLoaded(BaseScreen screen, int n) {
        // Reads the private loaded flag of BaseScreen and stops once it is true; after n frames it
        // returns without failing, so callers go on either way.
        for (int i = 0; i < n && !((Boolean) get(BaseScreen.class, screen, "loaded")).booleanValue(); i++) {
            frames(1);
        }
    }

    // 等到名为 name 的层是 type 类型的屏幕
    static BaseScreen waitLayer(String name, Class type, int seconds) {
        for (int i = 0; i < seconds * 1000 / FRAME; i++) {
            if (type.isInstance(layer(name))) {
                return layer(name);
            }
            frames(1);
        }
        fail(name + " layer is " + layer(name) + ", not " + type.getName());
        return null;
    }
}
