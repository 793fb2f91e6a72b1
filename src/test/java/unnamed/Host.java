/*
 * JUnit runner that boots the game in MicroEmulator without a window and then loads each test
 * class through the MIDlet's class loader, so tests and game share one set of classes and statics.
 * The MIDlet is started only by the first runner; its static helpers send key presses and releases
 * and pause or resume the game through that same MIDlet.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

// 测试运行器：在 MicroEmulator 中照常启动游戏（GameBootScene），
// 测试类由 MIDlet 的类加载器加载，与游戏共用同一套类和静态状态。
public class Host extends BlockJUnit4ClassRunner {

    // 由运行器自己加载的类：JUnit 的注解与 Host
    private static final String[] SHARED = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After",
            "org.junit.runner.RunWith", "unnamed.Host"};

    /**
     * Set by the first start() and used by every later runner and helper.
     */
    private static MIDlet midlet;

    /**
     * JUnit runs the copy of the test class loaded by the game's loader, not the class passed in.
     */
    public Host(Class klass) throws Exception {
        super(start().loadClass(klass.getName()));
    }

    private static synchronized ClassLoader start() throws Exception {
        // start is synchronized and checks midlet, so only one emulator is launched even when
        // several runners are built.
        if (midlet == null) {
            // 存档（RecordStore）只放在内存里：每个测试类从没有存档开始
            Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "--appclasspath", System.getProperty("host.classpath"),
                    "unnamed.GameBootScene"});
            midlet = MIDletBridge.getCurrentMIDlet();
            // The names in SHARED are exempted from the MIDlet loader's class preprocessing,
            // leaving them as the runner's own classes, as the comment on SHARED says.
            for (int i = 0; i < SHARED.length; i++) {
                ((MIDletClassLoader) midlet.getClass().getClassLoader()).disableClassPreporcessing(SHARED[i]);
            }
        }
        return midlet.getClass().getClassLoader();
    }

    // 按下并松开一个键（MIDP 键码）
    public static void key(int keyCode) {
        // Release follows press at once, with no frame between them.
        press(keyCode);
        release(keyCode);
    }

    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    // 游戏的 MIDlet 是否还在运行（结束后宿主换成它的启动器）
    public static boolean running() {
        // False once the bridge's current MIDlet is no longer the game.
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    // 宿主暂停游戏（如来电），再让它继续
    public static void pauseAndResume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }
}
