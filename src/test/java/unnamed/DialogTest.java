/*
 * Plays dialog and story scripts end to end. Each test starts a new hero at a story code and puts
 * him on a map level a few steps below someone. Key presses then walk through talk, choices,
 * rewards, challenges, teleports and chapter changes. Results are read from the hero's SpiritBox,
 * from the GameState and GameSave statics, and from private fields of DialogPanel, MapScreen and
 * IntroScreen. MoveSearch is also called directly to check which script a leader's event code
 * offers, and under which conditions. Fights started by dialog end quickly because one side's
 * spirits are set to 1 HP.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.Director;

// 对话与剧情：交谈、选择、奖励、战斗邀请、传送与换章
@RunWith(Host.class)
public class DialogTest {

    /**
     * Static, so it lasts across the test instances and the startup sound question is answered
     * only once.
     */
    private static boolean started;

    // 每个测试从主菜单开始（第一次先回答声音询问）
    @Before
    public void toTheMainMenu() {
        if (!started) {
            started = true;
            Play.frames(35);
            Play.key(Play.SOFT_LEFT);
            Play.waitLayer("screen", MainMenuScreen.class, 15);
        }
        // A new MainMenuScreen each time clears whatever the last test left on screen.
        Director.setScreen(new MainMenuScreen());
        Play.frames(3);
    }

    @Test
    public void aPersonWithoutAScriptSaysOneOfTheirLines() {
        map(hero(267), 1, 124, 170);
        talk();
        DialogPanel dialog = dialog();
        assertNull(script(dialog));
        String text = (String) Play.get(DialogPanel.class, dialog, "text");
        // Without a script the person picks one of three lines, so any of them passes.
        assertTrue(text.equals("欢迎光临！") || text.equals("需要什么尽管说。") || text.equals("欢迎再来。"));
        assertEquals("欧若拉", Play.get(DialogPanel.class, dialog, "title"));
        close(dialog);
        assertNull(Play.layer("dialog"));
    }

    @Test
    public void maroniOffersHerScriptAndTheRewardsReachThePartyAndTheBag() {
        GameContext hero = hero(265);
        // The hero starts with two spirits, so the reward spirit lands at index 2.
        hero.getSpiritBox().addSpirit(5);
        map(hero, 29, 92, 74);
        talk();
        DialogPanel dialog = dialog();
        assertEquals(95, script(dialog).lineFlags[1] & 0xff);
        fireTo(dialog, 1);
        Play.key(Play.FIRE);
        assertEquals(2, pos(dialog));
        close(dialog);
        SpiritBox box = hero.getSpiritBox();
        // Accepting moves the story to 266 and gives a spirit numbered 30, stack 1 with item 1 at
        // count 2, and 35 in slot 0.
        assertEquals(266, box.storyProgress[0]);
        assertEquals(3, box.getSpiritCount());
        assertEquals(30, box.getSpirit(2).getStat(MessageEntry.ATTR_ID));
        assertEquals(1, box.getItemStack(1).getX());
        assertEquals(2, box.getItemStack(1).getY());
        assertEquals(35, box.getSlot(0).getX());
    }

    @Test
    public void paymentSendsTheHeroHomeAndOneWonFightEndsChapterOne() {
        GameContext hero = hero(267);
        hero.setGold(300);
        MapScreen town = map(hero, 1, 172, 170);
        talk();
        DialogPanel dialog = dialog();
        fireTo(dialog, 1);
        Play.key(Play.FIRE);
        // Paying 100 of the 300 gold starts the teleport script.
        assertEquals(200, hero.getGold());
        close(dialog);

        // 接着播放传送的剧情，结束后主角在村子 (112,144)
        close(dialog());
        assertNotSame(town, Play.layer("screen"));
        MapScreen home = (MapScreen) Play.layer("screen");
        // The teleport changes the level to 29 and the story code to 269.
        assertEquals(29, GameSave.levelId);
        assertEquals(269, hero.getSpiritBox().storyProgress[0]);
        Play.frames(10);
        Sprite player = (Sprite) Play.get(MapScreen.class, home, "player");
        assertEquals(112, player.getX());
        assertEquals(114, player.getY());

        // 马罗妮接着发出挑战（第 13 段）：接受并打赢一次之后播放第 14 段
        dialog = dialog();
        GameContext maroni = (GameContext) Play.get(DialogPanel.class, dialog, "partner");
        fireTo(dialog, 4);
        Play.key(Play.FIRE);
        weaken(maroni);
        fight(null);
        dialog = dialog();
        // Winning plays a script of type 7. It leads to an IntroScreen in mode 2, then to a map in
        // stage 1 with story code 271.
        assertEquals(7, script(dialog).type);
        close(dialog);
        IntroScreen intro = (IntroScreen) Play.waitLayer("screen", IntroScreen.class, 5);
        assertEquals(2, ((Byte) Play.get(IntroScreen.class, intro, "mode")).byteValue());
        Play.waitLayer("screen", MapScreen.class, 10);
        assertEquals(29, GameSave.levelId);
        assertEquals(1, GameState.stage);
        assertEquals(271, hero.getSpiritBox().storyProgress[0]);
        // 第二章的第一段剧情接着播放，打开第 2 级的关卡门
        close(dialog());
        Play.frames(3);
        assertEquals(2, hero.getSpiritBox().gateLevel);

        // 之后和马罗妮交谈会把章留在第一章：第一章的剧情不再接着播放，任务仍是第二章的
        GameState.stage = 0;
        map(hero, 1, 160, 130);
        assertEquals(271, hero.getSpiritBox().storyProgress[0]);
        assertNull(Play.layer("dialog"));
        assertEquals("去城镇向女王的使者卡洛斯挑战。", MapMenuTest.note());
    }

    @Test
    public void aDeclinedFightWaitsAndTheHeroTakenHisSpiritShowsAgain() {
        GameContext hero = hero(269);
        hero.getSpiritBox().addSpirit(30);
        MapScreen map = map(hero, 29, 92, 74);
        talk();
        DialogPanel dialog = dialog();
        fireTo(dialog, 4);
        // By the time the question is shown, the added spirit has left the party, leaving one.
        assertEquals(1, hero.getSpiritBox().getSpiritCount());
        // RIGHT then FIRE declines the fight.
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        close(dialog);
        assertEquals(269, hero.getSpiritBox().storyProgress[0]);
        Play.frames(2);
        assertTrue(((Sprite) Play.get(MapScreen.class, map, "player")).visible);
    }

    @Test
    public void moveSearchOffersAScriptWhoseCodeIsDueAndWhoseConditionsHold() {
        GameContext hero = hero(260);
        // The NPC's first spirit is the leader, and its event attribute picks the script under
        // test.
        GameContext npc = new GameContext(1);
        npc.getSpiritBox().addSpirit(17);
        MessageEntry leader = npc.getSpiritBox().getSpirit(0);

        // 条件种类 2：主角等级
        leader.setAttrValue(StatIndex.eventBase, 260);
        // Code 260 is held back until the hero reaches level 2.
        assertNull(find(hero, npc));
        hero.setLevel(2);
        assertEquals("……", find(hero, npc).lines[0]);
        // 种类 1：剧情记号
        leader.setAttrValue(StatIndex.eventBase, 261);
        hero.getSpiritBox().storyProgress[0] = 261;
        assertNull(find(hero, npc));
        // trigger(1) sets the story mark the script needs.
        hero.getSpiritBox().trigger(1);
        assertNotNull(find(hero, npc));
        // 种类 0：第二章的进度
        leader.setAttrValue(StatIndex.eventBase, 262);
        hero.getSpiritBox().storyProgress[0] = 262;
        // Code 262 waits for story slot 1 to reach 513.
        assertNull(find(hero, npc));
        hero.getSpiritBox().storyProgress[1] = 513;
        assertNotNull(find(hero, npc));
        // 没有条件；进度不对；交谈不触发传送
        leader.setAttrValue(StatIndex.eventBase, 263);
        // Each code is offered only when story slot 0 equals it. Code 263 has no other condition
        // and gives a script of type 1, while 268 is never offered.
        assertNull(find(hero, npc));
        hero.getSpiritBox().storyProgress[0] = 263;
        assertEquals(1, find(hero, npc).type);
        leader.setAttrValue(StatIndex.eventBase, 268);
        hero.getSpiritBox().storyProgress[0] = 268;
        assertNull(find(hero, npc));
    }

    @Test
    public void maroniKeepsChapterOneWhenSheHasNothingToSay() {
        // 第一章里马罗妮没有要说的剧情时，章仍是第一章
        GameState.stage = 1;
        GameContext hero = hero(264);
        GameContext maroni = new GameContext(1);
        maroni.getSpiritBox().addSpirit(15);
        // Finding no script while stage is 1 also resets stage to 0.
        assertNull(find(hero, maroni));
        assertEquals(0, GameState.stage);
        hero.getSpiritBox().storyProgress[0] = 265;
        // Once the story moves to 265, the same search returns the question script.
        assertEquals(95, find(hero, maroni).lineFlags[1]);
    }

    @Test
    public void noAndAShortPurseCloseTheQuestionWithoutMovingTheStory() {
        GameContext hero = hero(265);
        map(hero, 29, 92, 74);
        talk();
        DialogPanel dialog = dialog();
        fireTo(dialog, 1);
        // RIGHT then FIRE answers no, so the story and the party stay as they were.
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        close(dialog);
        assertEquals(265, hero.getSpiritBox().storyProgress[0]);
        assertEquals(1, hero.getSpiritBox().getSpiritCount());

        hero.getSpiritBox().storyProgress[0] = 267;
        hero.setGold(50);
        map(hero, 1, 172, 170);
        talk();
        dialog = dialog();
        fireTo(dialog, 1);
        Play.key(Play.FIRE);
        assertEquals(4, pos(dialog));
        assertEquals("你的金币不够，攒够了再来吧。", script(dialog).lines[4]);
        close(dialog);
        assertEquals(50, hero.getGold());
        assertEquals(267, hero.getSpiritBox().storyProgress[0]);
        Play.frames(10);
        assertNull(Play.layer("dialog"));
    }

    @Test
    public void chapterThreeStartsByTalkingToMiaAndTheChosenChallengeFightsFirst() {
        // 第二章之后，洞窟里的米娅（图块 64）开始第三章
        GameContext hero = hero(271);
        hero.getSpiritBox().storyProgress[1] = 514;
        map(hero, 24, 256, 138);
        talk();
        DialogPanel dialog = dialog();
        // Talking to her sets story slot 2 to 769. Closing the dialog opens gate level 3.
        assertEquals(769, hero.getSpiritBox().storyProgress[2]);
        close(dialog);
        assertEquals(3, hero.getSpiritBox().gateLevel);

        // 挑战选“弑神”：米娅以 500 的力量先出场，打赢之后是“弑神”的那一段
        Play.key(Play.FIRE);
        Play.frames(5);
        Play.keys(Play.DOWN, 2);
        Play.key(Play.FIRE);
        dialog = dialog();
        GameContext mia = (GameContext) Play.get(DialogPanel.class, dialog, "partner");
        MessageEntry leader = mia.getSpiritBox().getSpirit(3);
        fireTo(dialog, 1);
        // Two DOWN presses choose the third answer, the challenge in which her leader has 500
        // strength.
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        weaken(mia);
        assertEquals(500, leader.getStrength());
        // fight(leader) stops once the leader falls. Spirit 0 still has 1 HP at that point, so the
        // leader fights before the others.
        fight(leader);
        assertEquals(1, mia.getSpiritBox().getSpirit(0).getHp());
        fight(null);
        assertEquals("连弑神的挑战都赢了！", script(dialog()).lines[0]);
    }

    @Test
    public void theFirstFightGoesOnToMaroniEvenWhenLost() {
        GameContext hero = hero(259);
        map(hero, 29, 92, 74);
        // There is no talk here: the script opens by itself once the map has finished its arrival
        // check.
        DialogPanel dialog = dialog();
        GameContext maroni = (GameContext) Play.get(DialogPanel.class, dialog, "partner");
        close(dialog);
        weaken(hero);
        // During this fight the hero has two spirits.
        assertEquals(2, hero.getSpiritBox().getSpiritCount());
        assertEquals(200, maroni.getHp());

        // 输了也回到地图：收回借出的精灵，队伍恢复，马罗妮给 200 金币
        fight(null);
        dialog = dialog();
        assertEquals(263, hero.getSpiritBox().storyProgress[0]);
        MessageEntry lilith = hero.getSpiritBox().getSpirit(0);
        assertEquals(lilith.getMaxHp(), lilith.getHp());
        close(dialog);
        assertEquals(1, hero.getSpiritBox().getSpiritCount());
        assertEquals(400, hero.getGold());
        assertEquals("Y去野外收服第二只精灵。", hero.getSpiritBox().noteStage0);
    }

    // 新游戏的主角，剧情进度 code，关掉新手提示
    private static GameContext hero(int code) {
        // Also resets stage, mode and battle cause so values from an earlier test do not carry
        // over.
        GameContext hero = new GameContext(0);
        hero.getSpiritBox().storyProgress[0] = code;
        hero.getSpiritBox().tipFlags = 1;
        GameState.stage = 0;
        GameState.mode = 1;
        GameState.battleCause = 0;
        return hero;
    }

    // 主角面朝上站在地图 level 的 (x, y)，离面前的人还有几步
    private static MapScreen map(GameContext hero, int level, int x, int y) {
        GameSave.levelId = (byte) level;
        hero.getSpiritBox().returnX = x;
        // The hero returns 30 pixels below y, facing up, so talk() walks him the rest of the way.
        hero.getSpiritBox().returnY = y + 30;
        hero.getSpiritBox().returnDir = 0;
        MapScreen map = new MapScreen(hero);
        Director.setScreen(map);
        // Waits up to 150 frames for the map's arrival check, so any script it opens is up before
        // the test goes on.
        for (int i = 0; i < 150 && ((Byte) Play.get(MapScreen.class, map, "eventChecked")).byteValue() == 0; i++) {
            Play.frames(1);
        }
        return map;
    }

    // 向上走到面前的人跟前，OK 打开选项，再 OK 选“交谈”
    private static void talk() {
        // Six frames of UP close the gap. The first FIRE opens the options, and the second, five
        // frames later, takes the first option, talk.
        Play.hold(Play.UP, 6);
        Play.key(Play.FIRE);
        Play.frames(5);
        Play.key(Play.FIRE);
    }

    // 战斗开始后 side 的精灵都只剩 1 点生命
    private static void weaken(GameContext side) {
        // The battle screen must be up and loaded before the HP is cut.
        Play.waitLoaded(Play.waitLayer("screen", BattleScreen.class, 5), 100);
        for (int i = 0; i < side.getSpiritBox().getSpiritCount(); i++) {
            side.getSpiritBox().getSpirit(i).setHp(1);
        }
    }

    // 按 OK 攻击，直到 spirit 倒下；spirit 为 null 时直到分出胜负，再按 OK 回到地图
    private static void fight(MessageEntry spirit) {
        // Runs for at most 600 frames. FIRE is pressed only in phase 1, so it gives the attack
        // command, and phase 4 ends the fight.
        for (int i = 0; i < 600 && Camera.phase != 4 && (spirit == null || spirit.getHp() > 0); i++) {
            if (Camera.phase == 1) {
                Play.key(Play.FIRE);
            }
            Play.frames(1);
        }
        if (spirit == null) {
            // One more FIRE leaves the result screen for the map.
            Play.key(Play.FIRE);
        }
    }

    private static CharacterData find(GameContext hero, GameContext npc) {
        // Uses a new MoveSearch on each call, given the hero's story codes, the NPC and the hero.
        return new MoveSearch().findScript(hero.getSpiritBox().storyProgress, npc, hero);
    }

    // 按 OK 直到读到第 line 行（选择的一行停下等选择）
    private static void fireTo(DialogPanel dialog, int line) {
        // Presses at most 60 times. The assertion fails if the dialog stopped short of the line or
        // went past it.
        for (int i = 0; i < 60 && pos(dialog) < line; i++) {
            Play.key(Play.FIRE);
        }
        Play.frames(5);
        assertEquals(line, pos(dialog));
    }

    // 等到对话框出现并载入
    private static DialogPanel dialog() {
        DialogPanel dialog = (DialogPanel) Play.waitLayer("dialog", DialogPanel.class, 10);
        Play.frames(2);
        return dialog;
    }

    private static CharacterData script(DialogPanel dialog) {
        return (CharacterData) Play.get(DialogPanel.class, dialog, "script");
    }

    private static int pos(DialogPanel dialog) {
        // scriptPos is kept as a Byte and read as the current line index.
        return ((Byte) Play.get(DialogPanel.class, dialog, "scriptPos")).byteValue();
    }

    // 按 OK 直到对话框关闭
    private static void close(DialogPanel dialog) {
        // Presses at most 60 times, and the dialog must have left its layer by then.
        for (int i = 0; i < 60 && Play.layer("dialog") == dialog; i++) {
            Play.key(Play.FIRE);
        }
        assertNotSame(dialog, Play.layer("dialog"));
    }
}
