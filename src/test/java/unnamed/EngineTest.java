/*
 * Checks the engine's layer stack, key mapping and hold repeat using Probe screens that log every
 * callback they receive. A test installs a base screen with Director, may stack a panel and a
 * dialog on it, sends keys through Play or Host, advances frames, and then reads each Probe's log
 * to see which layer got which value. Director's layers are static and outlive a test, so each
 * test starts by calling setScreen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

// 引擎的规则：各层、按键映射、按住重复
@RunWith(Host.class)
public class EngineTest {

    // 记下收到的调用
    static class Probe extends BaseScreen {
        /**
         * Entries are kept in arrival order: strings for load, the first paint and each release,
         * and an Integer for each game key value handed to handleKey.
         */
        Vector calls = new Vector();

        public void loadResources() {
            this.calls.addElement("load");
        }

        public void paint(Graphics g) {
            // Paint is logged only once, so later frames don't push it between other entries; the
            // first test expects load at index 0 and paint at index 1.
            if (!this.calls.contains("paint")) {
                this.calls.addElement("paint");
            }
        }

        public void handleKey(int key) {
            this.calls.addElement(new Integer(key));
        }

        public void keyReleased(int key) {
            this.calls.addElement("release " + key);
        }

        /**
         * Counts only the Integer entries, that is handleKey calls, and skips the load, paint and
         * release strings.
         */
        int keys() {
            int n = 0;
            for (int i = 0; i < this.calls.size(); i++) {
                if (this.calls.elementAt(i) instanceof Integer) {
                    n++;
                }
            }
            return n;
        }
    }

    @Test
    public void layersLoadOnceAndKeysGoToTheTop() {
        Probe base = new Probe();
        Probe panel = new Probe();
        Probe dialog = new Probe();
        Director.setScreen(base);
        // Three frames let the new screen load and paint; the checks then show that load came
        // before paint and ran once despite several frames.
        Play.frames(3);
        assertEquals("load", base.calls.elementAt(0));
        assertEquals("paint", base.calls.elementAt(1));
        assertEquals(1, count(base.calls, "load"));

        Director.snapshot(Display.width, Display.height);
        // With both a panel and a dialog stacked, FIRE (game value 32768) reaches the dialog and
        // neither layer below it.
        Director.pushPanel(panel);
        Director.showDialog(dialog);
        Play.key(Play.FIRE);
        assertEquals(0, base.keys());
        assertEquals(0, panel.keys());
        assertTrue(dialog.calls.contains(new Integer(32768)));

        // Passing null removes a layer, and keys drop one level each time: with the dialog gone
        // the panel gets FIRE, and with the panel gone the base gets it.
        Director.showDialog(null);
        Play.key(Play.FIRE);
        assertEquals(1, panel.keys());
        Director.pushPanel(null);
        Play.key(Play.FIRE);
        assertEquals(1, base.keys());

        Director.pushPanel(new Probe());
        Director.showDialog(new Probe());
        Probe next = new Probe();
        // Setting a new screen drops the panel and dialog still open, and two frames later the new
        // screen is on top.
        Director.setScreen(next);
        assertNull(Play.layer("panel"));
        assertNull(Play.layer("dialog"));
        Play.frames(2);
        assertSame(next, Play.top());
    }

    @Test
    public void keysMapToTheGameValues() {
        Probe probe = new Probe();
        Director.setScreen(probe);
        Play.frames(2);
        // codes and values pair by index; letter keys keep their character code (for example 't'
        // stays 116), while digits and the Play constants become the game values at the same
        // position.
        int[] codes = {'2', '4', '5', '6', '8', 't', 'f', 'g', 'h', 'b', Play.UP, Play.LEFT, Play.FIRE, Play.RIGHT, Play.DOWN,
                Play.SOFT_LEFT, Play.SOFT_RIGHT};
        int[] values = {2, 8, 16, 32, 128, 116, 102, 103, 104, 98, 65536, 262144, 32768, 524288, 131072, 4096, 8192};
        for (int i = 0; i < codes.length; i++) {
            // All keys go in through Host with no frames between them; the three frames after the
            // loop must deliver every one, in order, as the size and element checks require.
            Host.key(codes[i]);
        }
        Play.frames(3);
        Vector got = new Vector();
        for (int i = 0; i < probe.calls.size(); i++) {
            if (probe.calls.elementAt(i) instanceof Integer) {
                got.addElement(probe.calls.elementAt(i));
            }
        }
        assertEquals(codes.length, got.size());
        for (int i = 0; i < values.length; i++) {
            assertEquals(new Integer(values[i]), got.elementAt(i));
        }
    }

    @Test
    public void heldKeysRepeatAsPresses() {
        Probe probe = new Probe();
        Director.setScreen(probe);
        Play.frames(2);
        // A hold of 3 yields a single press, while a hold of 15 must add repeats, taking the count
        // above 4.
        Play.hold(Play.UP, 3);
        assertEquals(1, probe.keys());
        Play.hold(Play.UP, 15);
        assertTrue(probe.keys() > 4);

        // 屏幕登记为持续动作的键每帧重复
        final Probe walker = new Probe() {
            public void handleKey(int key) {
                super.handleKey(key);
                Display.keyEvent(key);
            }
        };
        Director.setScreen(walker);
        Play.frames(2);
        Play.hold(Play.LEFT, 5);
        // With the key handed back to Display.keyEvent, a 5-step hold gives at least 4 presses,
        // and letting go reports LEFT's value 262144 to keyReleased.
        assertTrue(walker.keys() >= 4);
        assertTrue(walker.calls.contains("release 262144"));
    }

    /**
     * Uses o.equals on each element, so o must not be null.
     */
    private static int count(Vector v, Object o) {
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            if (o.equals(v.elementAt(i))) {
                n++;
            }
        }
        return n;
    }
}
