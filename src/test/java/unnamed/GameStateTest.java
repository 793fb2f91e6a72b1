/*
 * Runs whole game flows with real key input: a new game from the main menu, saving from the map
 * menu, continuing from a slot, the empty-slot message, and a direct save and load through
 * RecordStore. The first @Before goes through the boot sequence once, and every test then starts
 * with slots game1 and game2 deleted, so slot contents come only from what that test writes.
 * Screens' private fields are read through Play.get. Game state lives in statics such as
 * GameSave.levelId, GameState.mode and the play-time fields, which tests set before building a
 * screen and check afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.Director;

// 新游戏、保存、继续：主菜单、系统菜单和存档界面；存档的读写
@RunWith(Host.class)
public class GameStateTest {

    /**
     * Stays true for the rest of the class, so the 35 boot frames and the SOFT_LEFT into the main
     * menu happen only before the first test.
     */
    private static boolean started;

    @Before
    public void toTheMainMenu() throws Exception {
        if (!started) {
            started = true;
            Play.frames(35);
            Play.key(Play.SOFT_LEFT);
            Play.waitLayer("screen", MainMenuScreen.class, 15);
        }
        // exists is checked first because RecordStore.deleteRecordStore throws for a store that
        // does not exist.
        for (int n = 1; n <= 2; n++) {
            if (SaveFiles.exists("game" + n)) {
                RecordStore.deleteRecordStore("game" + n);
            }
        }
    }

    // 主菜单上选第 index 项
    private static void menu(int index) {
        // A fresh main menu is built each time; FIRE and two frames come before the cursor moves,
        // then DOWN index times and FIRE pick the entry, where 0 starts a new game and 1 opens the
        // save slots in the tests below.
        Director.setScreen(new MainMenuScreen());
        Play.waitTop(MainMenuScreen.class, 5);
        Play.key(Play.FIRE);
        Play.frames(2);
        Play.keys(Play.DOWN, index);
        Play.key(Play.FIRE);
    }

    // 等地图加载完（加载时按键不送达）
    private static MapScreen map() {
        MapScreen map = (MapScreen) Play.waitLayer("screen", MapScreen.class, 5);
        Play.waitLoaded(map, 150);
        Play.frames(3);
        return map;
    }

    /**
     * Both helpers read the map's private fields by name, so they break if a field is renamed.
     */
    private static GameContext player(MapScreen map) {
        return (GameContext) Play.get(MapScreen.class, map, "playerState");
    }

    private static Sprite hero(MapScreen map) {
        return (Sprite) Play.get(MapScreen.class, map, "player");
    }

    // 开始游戏 → 开场（返回键跳过）→ 地图 30，主角在起点，状态条有主角和莉莉丝
    @Test
    public void newGameStartsOnMap30WithTheHeroAndLilith() {
        menu(0);
        IntroScreen intro = (IntroScreen) Play.waitTop(IntroScreen.class, 5);
        // 第一次绘制后开始滚动，这时返回键跳过（不按要滚动 1.6 秒以上）
        for (int i = 0; i < 30 && ((Byte) Play.get(IntroScreen.class, intro, "state")).byteValue() != 2; i++) {
            Play.frames(1);
        }
        // SOFT_RIGHT is sent only after the loop above, which advances one frame at a time, for at
        // most 30 frames, until the intro's state byte reads 2.
        Play.key(Play.SOFT_RIGHT);
        Play.waitLayer("screen", MapScreen.class, 1);
        MapScreen map = map();
        GameContext ctx = player(map);
        assertEquals(30, GameSave.levelId);
        assertEquals(1, GameState.mode);
        assertEquals(80, hero(map).getX());
        assertEquals(112 - 30, hero(map).getY());
        assertEquals("狄金斯", ctx.getName());
        // 第一段剧情自己开始，故事进度随之前进
        Play.waitLayer("dialog", DialogPanel.class, 3);
        // Story progress 258 is the value MapMenuTest uses for the start of the story, where the
        // quest note says to look outside the room.
        assertEquals(258, ctx.getSpiritBox().storyProgress[0]);
        assertEquals(1, ctx.getSpiritBox().getSpiritCount());
        assertEquals("莉莉丝", ctx.getSpiritBox().getSpirit(0).getName());
        // Bars 0 and 2 both read 100 percent on a fresh game.
        HudBar[] bars = (HudBar[]) Play.get(MapScreen.class, map, "hudBars");
        assertEquals(100, ((Integer) Play.get(HudBar.class, bars[0], "percent")).intValue());
        assertEquals(100, ((Integer) Play.get(HudBar.class, bars[2], "percent")).intValue());
    }

    // 地图菜单的系统 → 保存 → 存档 1：存下，存档格有名字、等级和游戏时间
    @Test
    public void saveFromTheMapMenuFillsTheSlot() {
        GameContext ctx = new GameContext(0);
        ctx.getSpiritBox().storyProgress[0] = 265;
        // tipFlags 1 turns off the first-time hint screens, so SOFT_LEFT goes straight to
        // WorldScreen below.
        ctx.getSpiritBox().tipFlags = 1;
        ctx.setLevel(7);
        GameSave.levelId = 30;
        GameState.mode = 1;
        GameState.stage = 0;
        // Play time is 3,600,000 + 5 × 60,000 = 3,900,000 ms, one hour and five minutes; with
        // sessionStart set to now, the slot shows hours "01" and minutes "05".
        GameState.savedPlayTime = 3600000L + 5 * 60000L;
        GameState.sessionStart = System.currentTimeMillis();
        Director.setScreen(new MapScreen(ctx));
        map();
        Play.key(Play.SOFT_LEFT);
        Play.waitTop(WorldScreen.class, 5);
        // Four RIGHT presses from the first entry reach entry 4, the system screen.
        Play.keys(Play.RIGHT, 4);
        Play.key(Play.FIRE);
        Play.waitTop(SettingsScreen.class, 5);
        Play.frames(10);
        // Inside the system screen RIGHT then FIRE opens the save slots; the frames before each
        // key give the screen time to appear.
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        SaveLoadScreen slots = (SaveLoadScreen) Play.waitTop(SaveLoadScreen.class, 5);
        Play.frames(10);
        // FIRE on the first slot writes game1; saving stays true, and the checks read slot index
        // 0.
        Play.key(Play.FIRE);
        Play.frames(10);
        assertTrue(((Boolean) Play.get(SaveLoadScreen.class, slots, "saving")).booleanValue());
        assertTrue(SaveFiles.exists("game1"));
        assertEquals("狄金斯", ((String[]) Play.get(SaveLoadScreen.class, slots, "slotNames"))[0]);
        assertEquals(7, ((byte[]) Play.get(SaveLoadScreen.class, slots, "slotLevels"))[0]);
        assertEquals("01", ((String[]) Play.get(SaveLoadScreen.class, slots, "slotHours"))[0]);
        assertEquals("05", ((String[]) Play.get(SaveLoadScreen.class, slots, "slotMinutes"))[0]);
        // SOFT_RIGHT from the slots goes straight back to the map, not to the system screen.
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.top() instanceof MapScreen);
    }

    // 继续游戏：存档格显示存下的内容，确定后回到存档时的地图和位置
    @Test
    public void continueOpensTheSavedMapWhereTheHeroWas() throws Exception {
        // Slot 2 is written directly with save(2), with no UI, before the menu reads it.
        GameContext saved = new GameContext(0);
        saved.getSpiritBox().returnX = 48;
        saved.getSpiritBox().returnY = 130;
        saved.getSpiritBox().storyProgress[0] = 265;
        // Adding spirit 9 to the starting one gives the two spirits checked after loading.
        saved.getSpiritBox().addSpirit(9);
        saved.setGold(345);
        GameSave.levelId = 29;
        GameState.mode = 1;
        saved.save(2);

        menu(1);
        SaveLoadScreen slots = (SaveLoadScreen) Play.waitTop(SaveLoadScreen.class, 5);
        // Index 0 is slot 1, deleted in @Before, so its name is null; index 1 is slot 2 and shows
        // gold 345 as its score.
        assertNull(((String[]) Play.get(SaveLoadScreen.class, slots, "slotNames"))[0]);
        assertEquals(345, ((int[]) Play.get(SaveLoadScreen.class, slots, "slotScores"))[1]);
        // levelId is moved to 30 so the later check for 29 can only pass if loading restored it.
        GameSave.levelId = 30;
        Play.frames(10);
        // DOWN moves from slot 1 to slot 2 before FIRE loads it.
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        MapScreen map = map();
        assertEquals(29, GameSave.levelId);
        assertEquals(48, hero(map).getX());
        assertEquals(100, hero(map).getY());
        assertEquals(265, player(map).getSpiritBox().storyProgress[0]);
        assertEquals(2, player(map).getSpiritBox().getSpiritCount());
        assertEquals(345, player(map).getGold());
    }

    // 空的存档格：确定后显示“没有保存资料！”，任意键关掉，不开地图
    @Test
    public void anEmptySlotSaysSoAndLoadsNothing() throws Exception {
        menu(1);
        SaveLoadScreen slots = (SaveLoadScreen) Play.waitTop(SaveLoadScreen.class, 5);
        Play.frames(10);
        Play.key(Play.FIRE);
        // FIRE on the empty slot puts the screen in state 1, the message; the next FIRE closes it
        // and the main menu stays on top, so no map was opened.
        assertEquals(1, ((Byte) Play.get(SaveLoadScreen.class, slots, "state")).byteValue());
        Play.key(Play.FIRE);
        assertTrue(Play.top() instanceof MainMenuScreen);
    }

    // 存档经 RecordStore 读回：文件头、主角、精灵、背包、装备、剧情、地图、宝箱和标志
    @Test
    public void loadRestoresWhatSaveWrote() throws Exception {
        GameContext ctx = new GameContext(0);
        SpiritBox box = ctx.getSpiritBox();
        ctx.setName("阿狄");
        ctx.setGold(1234);
        ctx.setLevel(12);
        ctx.setHp(77);
        ctx.exp = 55;
        ctx.mentorWins = 2;
        ctx.setStrengthLevel(2);
        box.storyProgress[1] = 520;
        box.lastScriptTypes[1] = 5;
        box.returnX = 200;
        box.returnY = 150;
        box.returnDir = 3;
        box.tipFlags = 6;
        box.mentorMask = 5;
        box.enemyList = new byte[] {7, 10};
        box.gateLevel = 2;
        box.noteStage1 = "Y去找火之女王。";
        box.addSpirit(9);
        box.getSpirit(1).setHp(3);
        box.addItem(5, 2);
        box.addItem(13, 1);
        box.equipItem(0, 2);
        box.trigger(73);
        GameSave.levelId = 14;
        GameState.stage = 1;
        GameState.mode = 1;
        GameState.savedPlayTime = 7000L;
        GameState.sessionStart = System.currentTimeMillis();
        EventTable.reset();
        // Only bit 0x10 of chest entry [3][1] is set; the check on [3][2] after loading shows the
        // neighbouring entry stays clear.
        EventTable.chestFlags[3][1] |= 0x10;
        FlagRegistry.clearFlags();
        FlagRegistry.setFlag("4_102", 1);
        ctx.save(2);

        // Every static is changed to a different value, so each equality after load can only come
        // from the saved data.
        GameSave.levelId = 30;
        GameState.stage = 0;
        GameState.mode = 5;
        EventTable.reset();
        FlagRegistry.clearFlags();
        // A fresh context reads slot 2 through hasSave, and its getters then return the saved
        // name, gold, level and play time.
        GameContext header = new GameContext(0);
        assertTrue(header.hasSave(2));
        assertEquals("阿狄", header.getName());
        assertEquals(1234, header.getSavedGold());
        assertEquals(12, header.getSavedLevel());
        // Only at least 7000 is required, since the saved time may include time elapsed since
        // sessionStart.
        assertTrue(header.getPlayTime() >= 7000L);

        GameContext back = new GameContext(0);
        back.load(2);
        SpiritBox loaded = back.getSpiritBox();
        // Loading copies the slot's play time into GameState.savedPlayTime.
        assertEquals(header.getPlayTime(), GameState.savedPlayTime);
        assertEquals("阿狄", back.getName());
        assertEquals(1234, back.getGold());
        assertEquals(12, back.getLevel());
        assertEquals(77, back.getHp());
        assertEquals(55, back.exp);
        assertEquals(2, back.mentorWins);
        // Attack is compared with the original context rather than a constant, because it comes
        // from the equipped item the load must restore.
        assertEquals(ctx.getAttack(), back.getAttack());
        assertEquals(520, loaded.storyProgress[1]);
        assertEquals(5, loaded.lastScriptTypes[1]);
        assertEquals(200, loaded.returnX);
        assertEquals(150, loaded.returnY);
        assertEquals(3, loaded.returnDir);
        assertEquals(6, loaded.tipFlags);
        assertEquals(5, loaded.mentorMask);
        assertEquals(10, loaded.enemyList[1]);
        assertEquals(2, loaded.gateLevel);
        assertEquals("Y去找火之女王。", loaded.noteStage1);
        assertEquals(2, loaded.getSpiritCount());
        assertEquals(box.getSpirit(1).getName(), loaded.getSpirit(1).getName());
        assertEquals(3, loaded.getSpirit(1).getHp());
        assertEquals(box.getSpirit(1).getSkillIds().length, loaded.getSpirit(1).getSkillIds().length);
        // Item 5 was added with a count of 2 but findItems returns one entry for it.
        assertEquals(1, loaded.findItems(5, 5, 5).size());
        // equipItem(0, 2) took the third bag entry, item 13, into slot 0, and the load puts it
        // back there.
        assertEquals(13, loaded.getSlot(0).getX());
        // trigger(73) is stored as mark 73 with 1 at index 1.
        assertEquals(1, loaded.getMark(73)[1]);
        assertEquals(14, GameSave.levelId);
        assertEquals(1, GameState.stage);
        assertEquals(1, GameState.mode);
        assertEquals(0x10, EventTable.chestFlags[3][1] & 0x10);
        assertEquals(0, EventTable.chestFlags[3][2] & 0x10);
        assertTrue(FlagRegistry.hasFlag("4_102"));
    }
}
