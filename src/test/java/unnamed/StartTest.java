/*
 * Follows a fresh launch: the logo scene is on top, SOFT_LEFT after 35 frames answers the sound
 * prompt with sound on and starts the logo music, and the main menu appears. It then checks that
 * the menu cursor stops at both ends, and that pause and resume shows PauseScreen with the music
 * player cleared, after which FIRE brings back the same menu object with its own music.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.Director;

// 启动：封面、声音询问、标志动画、主菜单；暂停与继续
@RunWith(Host.class)
public class StartTest {

    @Test
    public void startsFromTheLogoToTheMainMenu() throws Exception {
        assertTrue(Play.top() instanceof LogoScene);
        Play.frames(35);
        Play.key(Play.SOFT_LEFT);
        assertTrue(InputState.isSoundOn());
        assertEquals("/mid/logo.mid", InputState.currentMusic());

        MainMenuScreen menu = (MainMenuScreen) Play.waitLayer("screen", MainMenuScreen.class, 15);
        Play.key(Play.FIRE);
        Play.frames(2);
        Play.keys(Play.UP, 2);
        // Two UPs leave the cursor at 0 and nine DOWNs stop it at 6, so it stops at both ends of
        // seven entries.
        assertEquals(0, ((Byte) Play.get(MainMenuScreen.class, menu, "selectedIndex")).byteValue());
        Play.keys(Play.DOWN, 9);
        assertEquals(6, ((Byte) Play.get(MainMenuScreen.class, menu, "selectedIndex")).byteValue());

        Host.pauseAndResume();
        Play.waitTop(PauseScreen.class, 3);
        // The private static player of InputState is null while paused and set again once the menu
        // music plays.
        assertNull(Play.get(InputState.class, null, "player"));
        Play.key(Play.FIRE);
        Play.waitTop(MainMenuScreen.class, 3);
        assertSame(menu, Play.top());
        assertEquals("/mid/caoyuan.mid", InputState.currentMusic());
        assertNotNull(Play.get(InputState.class, null, "player"));
    }
}
