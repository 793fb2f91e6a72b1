/*
 * Plays chapters 2, 4, 5 and 6 on real maps. at places the hero below a person, talk walks up and
 * picks an option, read checks the dialog's first line against the script for a story code and
 * presses FIRE until it closes or a battle starts, and fight rigs both sides' HP and attack before
 * letting the battle run on auto. After each step the chapter's storyProgress entry is checked,
 * and at the end the chapter's note text.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.Director;

// 第 2、4、5、6 章从第一个剧情码玩到最后一个：交谈、挑战、战斗，每步的剧情码和最后的任务提示
@RunWith(Host.class)
public class StoryTest {

    /**
     * Static, so the boot through logo, sound prompt and main menu runs once for all tests of this
     * class in one run; later tests set screens over the running game.
     */
    private static boolean started;
    private GameContext hero;

    // 第一章已经结束的主角，关掉新手提示
    @Before
    public void aHeroAfterChapterOne() {
        if (!started) {
            started = true;
            Play.frames(35);
            Play.key(Play.SOFT_LEFT);
            Play.waitLayer("screen", MainMenuScreen.class, 15);
        }
        this.hero = new GameContext(0);
        // 271 in index 0 marks chapter one as done, and tipFlags 1 turns the beginner hints off.
        this.hero.getSpiritBox().storyProgress[0] = 271;
        this.hero.getSpiritBox().tipFlags = 1;
        // GameState fields are static, so mode and battleCause are reset before every test.
        GameState.mode = 1;
        GameState.battleCause = 0;
    }

    @Test
    public void chapterTwoTheQueensEnvoy() {
        SpiritBox box = this.hero.getSpiritBox();
        // 第一章结束时：第二章的第一段剧情在村子里自己播放
        box.lastScriptTypes[1] = 2;
        GameState.stage = 1;
        at(29, 92, 74);
        read(513);
        assertEquals(514, box.storyProgress[1]);
        // 城镇的卡洛斯：交谈只是闲聊，挑战输了剧情才往前走
        at(1, 220, 122);
        talk(0);
        read(0);
        assertEquals(514, box.storyProgress[1]);
        talk(2);
        read(0);
        // The lost challenge moves 514 to 515; the chat with talk(0) left it at 514.
        fight(false);
        assertEquals(515, box.storyProgress[1]);
        talk(0);
        read(515);
        at(29, 92, 74);
        talk(0);
        read(516);
        // 再比一场：莉莉丝的力量变成 120，赢了接着播放下一段
        at(1, 220, 122);
        talk(0);
        read(517);
        assertEquals(120, box.getSpirit(0).getStrength());
        fight(true);
        read(518);
        assertEquals(519, box.storyProgress[1]);
        // 湖畔的巴克讲了三位导师：离开湖畔时 520 变成 528
        at(20, 172, 138);
        talk(0);
        read(519);
        at(10, 252, 138);
        assertEquals(528, box.storyProgress[1]);
        // 已打败另两位，打败山谷的贝拉后回到 520
        box.mentorMask = 5;
        talk(2);
        read(0);
        assertEquals(530, this.hero.getEvent());
        fight(true);
        assertEquals(7, box.mentorMask);
        assertEquals(520, box.storyProgress[1]);
        at(1, 220, 122);
        talk(0);
        read(520);
        at(20, 172, 138);
        talk(0);
        read(521);
        fight(true);
        read(522);
        assertEquals(523, box.storyProgress[1]);
        // 巴克之后可以挑战：选项框多一项
        Play.hold(Play.UP, 6);
        Play.key(Play.FIRE);
        Play.frames(5);
        // Last index 2 means three entries, with challenge the new one at index 2.
        assertEquals(2, ((SpeechBubble) Play.get(MapScreen.class, Play.layer("screen"), "npcBubble")).getLastIndex());
        // SOFT_RIGHT leaves the option box without choosing before moving on.
        Play.key(Play.SOFT_RIGHT);
        // 卡洛斯的最后考验：连赢两场
        at(1, 220, 122);
        talk(0);
        read(523);
        fight(true);
        read(524);
        fight(true);
        read(525);
        assertEquals(526, box.storyProgress[1]);
        at(29, 92, 74);
        talk(0);
        read(526);
        assertEquals(527, box.storyProgress[1]);
        assertEquals("Y村子里出现了女王之门。", box.noteStage1);
    }

    @Test
    public void chapterFourTheRain() {
        SpiritBox box = this.hero.getSpiritBox();
        // 森林的莎拉加入队伍，小径的梦娜莉丝只见带着莎拉的人
        at(8, 252, 138);
        talk(0);
        read(1025);
        assertEquals(1026, box.storyProgress[3]);
        // ATTR_ID 9 identifies the new member at index 1.
        assertEquals(9, box.getSpirit(1).getStat(MessageEntry.ATTR_ID));
        at(3, 252, 138);
        talk(0);
        read(1026);
        fight(true);
        // 赢了：梦娜莉丝用水之门把主角送到密林，那里接着播放第 5 段
        read(1027);
        // levelId 9 shows the gate moved the hero to another map before code 1029 plays there.
        assertEquals(9, GameSave.levelId);
        read(1029);
        assertEquals(1030, box.storyProgress[3]);
        assertEquals("Y雨停了，梦娜莉丝的宝石找回来了。\n", box.noteStage3);
    }

    @Test
    public void chapterFiveTheArena() {
        SpiritBox box = this.hero.getSpiritBox();
        int[] levels = {11, 14, 17};
        int[] strength = {100, 110, 120};
        // Each arena uses codes 1281 + 2i before and 1282 + 2i after the battle; for i = 2 these
        // are 1285 and 1286, and progress becomes 1287.
        for (int i = 0; i < 3; i++) {
            at(levels[i], 252, 138);
            talk(0);
            read(1281 + 2 * i);
            // The enemy is read before fight changes its stats, so the strength check sees its own
            // values.
            GameContext roland = (GameContext) Play.get(BattleScreen.class, Play.waitLayer("screen", BattleScreen.class, 5), "enemy");
            assertEquals(strength[i], roland.getSpiritBox().getSpirit(roland.getSpiritBox().getSpiritCount() - 1).getStrength());
            fight(true);
            read(1282 + 2 * i);
            assertEquals(1283 + 2 * i, box.storyProgress[4]);
        }
        assertEquals("Y斗技场的三场比试都赢了。\n", box.noteStage4);
    }

    @Test
    public void chapterSixTheDream() {
        SpiritBox box = this.hero.getSpiritBox();
        // 遗迹的阿瑟米拉加入队伍，古道的瑟蕾莉亚只和带着她的人说话
        at(19, 252, 138);
        talk(0);
        read(1537);
        assertEquals("阿瑟米拉", box.getSpirit(1).getName());
        at(13, 252, 138);
        talk(0);
        read(1538);
        talk(0);
        read(1539);
        fight(true);
        read(1540);
        assertEquals(1541, box.storyProgress[5]);
        assertEquals("Y梦境的入口在城镇西边的幻境。\n", box.noteStage5);
    }

    // 主角面朝上站在地图 level 的 (x, y)，面前几步是要找的人；游荡的村民停在角落
    private MapScreen at(int level, int x, int y) {
        GameSave.levelId = (byte) level;
        this.hero.getSpiritBox().returnX = x;
        // The hero starts 30 pixels below y; the six-frame UP walk in talk closes that gap.
        this.hero.getSpiritBox().returnY = y + 30;
        this.hero.getSpiritBox().returnDir = 0;
        MapScreen map = new MapScreen(this.hero);
        Director.setScreen(map);
        return loaded(map);
    }

    private static MapScreen loaded(MapScreen map) {
        // Waits up to 150 frames for the private eventChecked byte to become non-zero, so scripts
        // that start on entering the map have begun before the villagers are moved.
        for (int i = 0; i < 150 && ((Byte) Play.get(MapScreen.class, map, "eventChecked")).byteValue() == 0; i++) {
            Play.frames(1);
        }
        Npc[] villagers = (Npc[]) Play.get(MapScreen.class, map, "enemies");
        // enemies is null on maps without villagers; otherwise each one is stopped and moved to
        // (0, 0) out of the hero's way.
        for (int i = 0; villagers != null && i < villagers.length; i++) {
            villagers[i].active = 0;
            villagers[i].setX(0);
            villagers[i].setY(0);
        }
        return map;
    }

    // 走到面前的人跟前，OK 打开选项，选第 option 项（0 交谈，1 信息，2 挑战）
    private static void talk(int option) {
        Play.hold(Play.UP, 6);
        Play.key(Play.FIRE);
        Play.frames(5);
        Play.keys(Play.DOWN, option);
        Play.key(Play.FIRE);
    }

    // 读完一段对话（code 为 0 时是闲聊或挑战的台词，否则是剧情码 code 的那一段），直到它关掉或战斗开始
    private static void read(int code) {
        DialogPanel dialog = (DialogPanel) Play.waitLayer("dialog", DialogPanel.class, 10);
        Play.frames(2);
        CharacterData script = (CharacterData) Play.get(DialogPanel.class, dialog, "script");
        if (code != 0) {
            // The expected script is built with GameState.stage set to the code's chapter minus
            // one, then the stage is put back for the running game.
            int stage = GameState.stage;
            GameState.stage = SpiritBox.chapterOf(code) - 1;
            assertEquals(new CharacterData(SpiritBox.scriptOf(code), 0).lines[0], script.lines[0]);
            GameState.stage = stage;
        }
        // Up to 80 FIREs; stops as soon as the dialog layer holds another object or null, or a
        // BattleScreen takes the screen layer.
        for (int i = 0; i < 80 && Play.layer("dialog") == dialog && !(Play.layer("screen") instanceof BattleScreen); i++) {
            Play.key(Play.FIRE);
        }
        Play.frames(5);
    }

    // 打完战斗：赢时我方一击打倒对方，输时我方先倒下；回到地图
    private void fight(boolean win) {
        BattleScreen b = (BattleScreen) Play.waitLayer("screen", BattleScreen.class, 10);
        Play.waitLoaded(b, 150);
        GameContext enemy = (GameContext) Play.get(BattleScreen.class, b, "enemy");
        // To win, our spirits get 999 HP and 999 attack and enemies 1 HP and 0 attack; to lose,
        // ours get 1 HP and 0 attack and enemies 999 of each.
        this.hero.exp = 0;
        for (int i = 0; i < this.hero.getSpiritBox().getSpiritCount(); i++) {
            MessageEntry mine = this.hero.getSpiritBox().getSpirit(i);
            mine.setExp(0);
            mine.setMaxHp(999);
            mine.setHp(win ? 999 : 1);
            mine.setAttack(win ? 999 : 0);
        }
        for (int i = 0; i < enemy.getSpiritBox().getSpiritCount(); i++) {
            enemy.getSpiritBox().getSpirit(i).setHp(win ? 1 : 999);
            enemy.getSpiritBox().getSpirit(i).setAttack(win ? 0 : 999);
        }
        waitPhase(1);
        ItemRing ring = (ItemRing) Play.get(BattleScreen.class, b, "ring");
        // RIGHT moves the ring selection up until it reaches AUTO; the loop has no bound of its
        // own.
        while (ring.getSelectedIndex() < BattleScreen.AUTO) {
            Play.key(Play.RIGHT);
        }
        Play.key(Play.FIRE);
        // Phase 4 is awaited before FIRE leaves the battle, and loaded then stops the villagers on
        // the map it returns to.
        waitPhase(4);
        Play.key(Play.FIRE);
        loaded((MapScreen) Play.waitLayer("screen", MapScreen.class, 10));
    }

    private static void waitPhase(int phase) {
        // Up to 600 frames, about 40 seconds, for the static Camera.phase to reach phase.
        for (int i = 0; i < 600 && Camera.phase != phase; i++) {
            Play.frames(1);
        }
        assertEquals(phase, Camera.phase);
    }
}
