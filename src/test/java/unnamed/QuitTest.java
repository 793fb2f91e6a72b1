/*
 * Checks quitting from the main menu: choosing the seventh entry opens a confirmation, confirming
 * at once goes back to the menu with the MIDlet still running, and moving LEFT before confirming
 * ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.Director;

// 主菜单的游戏退出：先确认，取消回菜单，确定结束 MIDlet（单独一个类：之后游戏就不在了）
@RunWith(Host.class)
public class QuitTest {

    private void choose(int index) {
        // Moves the cursor down index times from the first entry, confirms, then waits three
        // frames for the next screen.
        Play.keys(Play.DOWN, index);
        Play.key(Play.FIRE);
        Play.frames(3);
    }

    @Test
    public void quitAsksFirstAndEndsTheMidlet() {
        Director.setScreen(new MainMenuScreen());
        Play.waitTop(MainMenuScreen.class, 5);
        Play.key(Play.FIRE);
        choose(6);
        Play.waitTop(SelectScene.class, 3);
        Play.frames(4);
        Play.key(Play.FIRE);
        Play.waitTop(MainMenuScreen.class, 3);
        assertTrue(Host.running());

        Play.key(Play.FIRE);
        choose(6);
        Play.waitTop(SelectScene.class, 3);
        Play.frames(4);
        // LEFT moves to the other answer; with it FIRE stops the MIDlet instead of returning to
        // the menu.
        Play.key(Play.LEFT);
        Play.key(Play.FIRE);
        Play.frames(5);
        assertFalse(Host.running());
    }
}
