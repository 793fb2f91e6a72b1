/*
 * Checks the main menu's settings, help, about and more-games entries and the exit entry of the
 * map's pause menu. @Before installs a fresh main menu, presses FIRE and waits two frames; choose
 * then moves the cursor DOWN a number of entries and selects. The menu instance is kept so a test
 * can check it is on top again once a panel closes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.Director;

// 主菜单的设置、帮助、关于、更多游戏；地图菜单的退出
@RunWith(Host.class)
public class MenuTest {

    private MainMenuScreen menu;

    @Before
    public void mainMenu() {
        // A new MainMenuScreen is set for every test, so state from the previous test's screen
        // does not carry over.
        Director.setScreen(new MainMenuScreen());
        this.menu = (MainMenuScreen) Play.waitTop(MainMenuScreen.class, 5);
        Play.key(Play.FIRE);
        Play.frames(2);
    }

    // 主菜单第 index 项
    private void choose(int index) {
        // DOWN presses count from the cursor's current entry.
        Play.keys(Play.DOWN, index);
        Play.key(Play.FIRE);
        Play.frames(3);
    }

    @Test
    public void settingsSwitchTheSoundOffAndOn() {
        // Entry 2 opens SelectScene; RIGHT and FIRE turn sound off, and InputState's player field
        // becomes null.
        choose(2);
        Play.waitTop(SelectScene.class, 3);
        Play.frames(4);
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        Play.waitTop(MainMenuScreen.class, 3);
        assertFalse(InputState.isSoundOn());
        assertNull(Play.get(InputState.class, null, "player"));

        Play.key(Play.FIRE);
        choose(2);
        SelectScene scene = (SelectScene) Play.waitTop(SelectScene.class, 3);
        // Reopened, the choice starts at 1, off; LEFT and FIRE turn sound on, start the menu music
        // and create the player again.
        assertEquals(1, ((Byte) Play.get(SelectScene.class, scene, "selected")).byteValue());
        Play.frames(4);
        Play.key(Play.LEFT);
        Play.key(Play.FIRE);
        Play.waitTop(MainMenuScreen.class, 3);
        assertTrue(InputState.isSoundOn());
        assertEquals("/mid/caoyuan.mid", InputState.currentMusic());
        assertNotNull(Play.get(InputState.class, null, "player"));
    }

    // 帮助、关于、更多游戏各自画出它们的文字；帮助能翻页；返回键关掉
    @Test
    public void helpAboutAndMoreGamesShowTheirTextsAndCloseWithBack() {
        String[] texts = {"方向键", "主角狄金斯与精灵莉莉丝的冒险。", "更多精彩游戏，敬请期待！"};
        for (int i = 0; i < texts.length; i++) {
            // Help is entry 3; choose(1) for the later texts steps one entry down from the
            // previous one, since the cursor stays put after a panel closes.
            choose(i == 0 ? 3 : 1);
            Play.waitLayer("panel", HelpScreen2.class, 3);
            Play.frames(6);
            // The text is read from TextRenderer's static field and only its start is compared.
            assertTrue(((String) Play.get(TextRenderer.class, null, "text")).startsWith(texts[i]));
            if (i == 0) {
                // Help spans more than one page, and DOWN turns to page 1.
                assertTrue(TextRenderer.pageCount > 1);
                Play.key(Play.DOWN);
                assertEquals(1, TextRenderer.page);
            }
            Play.key(Play.SOFT_RIGHT);
            Play.frames(6);
            assertNull(Play.layer("panel"));
            assertSame(this.menu, Play.top());
        }
    }

    // 地图：故事已过开场，在起始房间
    private MapScreen map() {
        // Story 263 leaves no scene to start by itself, and tipFlags stays 0, so the menu's hint
        // appears first.
        GameContext ctx = new GameContext(0);
        ctx.getSpiritBox().storyProgress[0] = 263;
        GameSave.levelId = 30;
        Director.setScreen(new MapScreen(ctx));
        MapScreen map = (MapScreen) Play.waitTop(MapScreen.class, 10);
        Play.waitLoaded(map, 100);
        Play.frames(5);
        return map;
    }

    @Test
    public void mapMenuExitReturnsToTheMainMenu() {
        map();
        // SOFT_LEFT opens the menu behind its first-time hint, and SOFT_RIGHT closes the hint to
        // reach WorldScreen.
        Play.key(Play.SOFT_LEFT);
        Play.key(Play.SOFT_RIGHT);
        Play.waitLayer("panel", WorldScreen.class, 3);
        // Seven RIGHT presses reach entry 7, exit.
        Play.keys(Play.RIGHT, 7);
        Play.key(Play.FIRE);
        Play.waitLayer("panel", ExitScreen.class, 3);
        Play.frames(4);
        // Two FIRE presses confirm the exit, after which the main menu becomes the screen and no
        // panel is left.
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);
        Play.waitLayer("screen", MainMenuScreen.class, 5);
        assertNull(Play.layer("panel"));
    }
}
