/*
 * Plays battles end to end under the Host runner. The Play helpers press keys, step frames, and
 * read or write private fields by name. Map tests put a new hero on a level and start a fight,
 * either by a random encounter or by talking to the NPC above. They then check what comes back to
 * the map: position, battleCause, story progress, experience and level-ups. Other tests build a
 * BattleScreen directly to check each command, turn order and refused commands, or call damage for
 * the formula. Camera.phase is the shared signal: commands wait for phase 1, and phase 4 ends the
 * fight.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.BaseScreen;
import engineModule.Director;

// 战斗：从地图和对话进入，按回合进行，结果回到地图上结算
@RunWith(Host.class)
public class BattleTest {

    private GameContext ctx;

    // 新的主角站在地图 level 的 (x, y)，游荡的怪物赶走
    private MapScreen map(int level, int stage, int x, int y) {
        GameState.mode = 1;
        GameState.stage = stage;
        GameState.battleCause = 0;
        GameSave.levelId = (byte) level;
        this.ctx = new GameContext(0);
        this.ctx.getSpiritBox().storyProgress[0] = 271;
        this.ctx.getSpiritBox().storyProgress[1] = 514;
        this.ctx.getSpiritBox().returnX = x;
        this.ctx.getSpiritBox().returnY = y;
        MapScreen map = (MapScreen) show(new MapScreen(this.ctx));
        // The ten frames let the map create its wanderers before they are taken away.
        Play.frames(10);
        // 村民随机走动，可能挡在路上：没有按键能定下，拿掉
        Play.set(MapScreen.class, map, "enemies", new Npc[0]);
        return map;
    }

    // 换上屏幕，等它加载完
    private static BaseScreen show(BaseScreen screen) {
        Director.setScreen(screen);
        Play.waitLoaded(screen, 300);
        Play.frames(2);
        return screen;
    }

    // 走到上方的 NPC 跟前，打开他的气泡，选第 option 项
    private static void talk(int option) {
        // Fifteen frames of UP walk the hero into the NPC. FIRE opens the bubble, and the option
        // DOWN presses count from the first item.
        Play.hold(Play.UP, 15);
        Play.key(Play.FIRE);
        Play.keys(Play.DOWN, option);
        Play.key(Play.FIRE);
    }

    // 翻过对话，直到战斗开始
    private static BattleScreen fight() {
        // FIRE is pressed only while a dialog is on top, so no key reaches the map. After 100
        // rounds the final wait fails if no battle has come.
        for (int i = 0; i < 100 && !(Play.layer("screen") instanceof BattleScreen); i++) {
            if (Play.top() instanceof DialogPanel) {
                Play.key(Play.FIRE);
            }
            Play.frames(3);
        }
        return (BattleScreen) Play.waitLayer("screen", BattleScreen.class, 5);
    }

    private static void waitPhase(int phase, int seconds) {
        // Seconds are turned into a frame count through Play.FRAME. The assertion fails if the
        // phase never comes.
        for (int i = 0; i < seconds * 1000 / Play.FRAME && Camera.phase != phase; i++) {
            Play.frames(1);
        }
        assertEquals(phase, Camera.phase);
    }

    // 转动指令环到第 c 个指令，确定
    private static void command(BattleScreen b, int c) {
        waitPhase(1, 10);
        ItemRing ring = (ItemRing) Play.get(BattleScreen.class, b, "ring");
        // Presses RIGHT while the selected index is below c and LEFT while it is above, one key at
        // a time.
        while (ring.getSelectedIndex() < c) {
            Play.key(Play.RIGHT);
        }
        while (ring.getSelectedIndex() > c) {
            Play.key(Play.LEFT);
        }
        Play.key(Play.FIRE);
    }

    private static MessageEntry sturdy(MessageEntry spirit, int attack) {
        // 999 HP keeps the spirit standing through the fight, and attack decides how fast it wins.
        spirit.setMaxHp(999);
        spirit.setHp(999);
        spirit.setAttack(attack);
        return spirit;
    }

    // 野外遇敌：遇敌靠随机数，没有按键能定下，机会降到 0；随机数总是 0，掷出的编号是 20(人物菲菲的编号)，遇到的仍是野外精灵
    @Test
    public void aRandomEncounterOpensAWildFightAndFleeingLeavesTheStoryWhereItWas() {
        MapScreen map = map(2, 0, 160, 160);
        Sprite hero = (Sprite) Play.get(MapScreen.class, map, "player");
        Play.set(MapScreen.class, map, "encounterChance", new Short((short) 0));
        Play.set(MathUtil.class, null, "random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        Play.hold(Play.RIGHT, 30);
        DialogPanel encounter = (DialogPanel) Play.waitTop(DialogPanel.class, 10);
        // The ordinary Random comes back once the encounter dialog is up, so only the encounter
        // roll was fixed.
        Play.set(MathUtil.class, null, "random", new Random());
        // The encounter text must not name the person whose number the fixed roll gives.
        assertEquals(-1, ((String) Play.get(DialogPanel.class, encounter, "text")).indexOf("菲菲"));
        BattleScreen b = fight();
        assertEquals(1, GameState.battleCause);
        // Attack 1 keeps the wild spirit alive, so fleeing, not winning, ends the fight.
        sturdy(this.ctx.getSpiritBox().getSpirit(0), 1);

        // 逃跑：比对方慢时一半机会
        for (int i = 0; i < 20 && Camera.phase != 4; i++) {
            command(b, BattleScreen.ESCAPE);
            // After each escape attempt the loop waits while the phase is 3. It tries again until
            // phase 4, at most 20 times.
            for (int j = 0; j < 100 && Camera.phase == 3; j++) {
                Play.frames(1);
            }
        }
        waitPhase(4, 1);
        Play.key(Play.FIRE);
        MapScreen back = (MapScreen) Play.waitLayer("screen", MapScreen.class, 10);
        Play.frames(10);
        assertSame(back, Play.top());
        Sprite again = (Sprite) Play.get(MapScreen.class, back, "player");
        // The returned map puts the hero on the spot where the encounter began.
        assertEquals(hero.getX(), again.getX());
        assertEquals(hero.getY(), again.getY());
        assertEquals(0, GameState.battleCause);
        // 没有赢：剧情停在原处
        assertEquals(271, this.ctx.getSpiritBox().storyProgress[0]);
    }

    @Test
    public void aWonChallengeKeepsThePersonAwayAndLevelsUp() {
        MapScreen map = map(9, 0, 256, 190);
        talk(2);
        BattleScreen b = fight();
        // battleCause 2 is set for this talked-into fight, and battleNpcId holds the NPC fought.
        assertEquals(2, GameState.battleCause);
        assertEquals(new Byte((byte) 8), Play.get(MapScreen.class, null, "battleNpcId"));
        MessageEntry spirit = sturdy(this.ctx.getSpiritBox().getSpirit(0), 300);
        // Starting from 90 spirit experience and 70 hero exp, the 40 won reach 130 and 110, both
        // past 100.
        spirit.setExp(90);
        this.ctx.exp = 70;

        // 自动战斗自己打完；经验和 exp 是敌方精灵各自的经验值之和：首领 20，两个同伴各 10
        command(b, BattleScreen.AUTO);
        waitPhase(4, 30);
        assertEquals(130, spirit.getExp());
        assertEquals(110, this.ctx.exp);
        Play.key(Play.FIRE);
        MapScreen back = (MapScreen) Play.waitLayer("screen", MapScreen.class, 10);
        assertEquals(256, ((Sprite) Play.get(MapScreen.class, back, "player")).getX());
        // The beaten NPC is stored in enemyList and npcStates is cleared.
        assertEquals(8, this.ctx.getSpiritBox().enemyList[0]);
        assertNull(Play.get(MapScreen.class, back, "npcStates"));

        // 满 100 的 exp 和经验各升一级
        Play.waitLayer("panel", RecordScreen.class, 5);
        // The hero's panel comes first: 110 exp gives level 2 with 10 left over.
        assertEquals(2, this.ctx.getLevel());
        assertEquals(10, this.ctx.exp);
        Play.key(Play.FIRE);
        Play.frames(10);
        Play.waitLayer("panel", RecordScreen.class, 5);
        // The spirit's panel follows: 130 becomes 30, with 2 points gained.
        assertEquals(2, spirit.getPoints());
        assertEquals(30, spirit.getExp());
        Play.key(Play.FIRE);
        Play.frames(10);
        assertSame(back, Play.top());
    }

    @Test
    public void aLostChallengeGoesOnWhenTheHeroFallsAndEndsTheGameWhenHisSpiritsDo() {
        MapScreen map = map(24, 2, 256, 190);
        talk(2);
        BattleScreen b = fight();
        // When the fight starts, the context holds event 771.
        assertEquals(771, this.ctx.getEvent());
        // 主角先倒下：米娅的输后一段(第 7 段)接着播放，第三章还能再挑战
        this.ctx.setHp(1);
        sturdy(this.ctx.getSpiritBox().getSpirit(0), 1);
        command(b, BattleScreen.AUTO);
        waitPhase(4, 60);
        Play.key(Play.FIRE);
        DialogPanel lost = (DialogPanel) Play.waitTop(DialogPanel.class, 10);
        assertEquals("你还差得远呢。", ((CharacterData) Play.get(DialogPanel.class, lost, "script")).lines[0]);
        // A loss like this moves story slot 2 to 775. The rest of the dialog is then pressed
        // through.
        assertEquals(775, this.ctx.getSpiritBox().storyProgress[2]);
        for (int i = 0; i < 20 && Play.top() instanceof DialogPanel; i++) {
            Play.key(Play.FIRE);
        }

        talk(2);
        b = fight();
        // This time the spirit falls. The result is a game over, story slot 2 goes back to 771,
        // and the game returns to the main menu.
        this.ctx.getSpiritBox().getSpirit(0).setHp(1);

        command(b, BattleScreen.AUTO);
        waitPhase(4, 30);
        Play.key(Play.FIRE);
        Play.waitTop(GameOverScreen.class, 10);
        assertEquals(771, this.ctx.getSpiritBox().storyProgress[2]);
        Play.key(Play.FIRE);
        Play.waitLayer("screen", MainMenuScreen.class, 10);
    }

    @Test
    public void theCommandsWork() {
        GameState.battleCause = 1;
        GameContext ctx = new GameContext(0);
        MessageEntry mine = ctx.getSpiritBox().getSpirit(0);
        GameContext wild = new GameContext(1);
        // A wild spirit with 999 HP, zero attack and zero MP lasts through every command below.
        MessageEntry monster = sturdy(new MessageEntry(30, 0), 0);
        monster.setMp(0);
        wild.getSpiritBox().getActiveSpirits().addElement(monster);
        // The screen is built directly, with battleCause 1 set first, unlike the challenge test
        // where capture is refused.
        BattleScreen b = (BattleScreen) show(new BattleScreen(ctx, wild, 2));

        // 攻击按双方的数值扣血（幸运一击加倍）
        command(b, BattleScreen.ATTACK);
        waitPhase(1, 10);
        // 攻击 11 - 防御 8 / 2 = 7
        assertTrue(999 - monster.getHp() == 7 || 999 - monster.getHp() == 14);

        // 技能耗费 MP：基础技能按最低阶算，6 点
        int mp = mine.getMp();
        command(b, BattleScreen.SKILL);
        // The second FIRE takes the first skill in the list.
        Play.key(Play.FIRE);
        waitPhase(1, 10);
        assertEquals(mp - 6, mine.getMp());

        // 回复药
        mine.setHp(5);
        command(b, BattleScreen.ITEM);
        // FIRE takes the first item, leaving 2 in stack 0. The 2-HP margin below allows for the
        // monster's reply: even with zero attack it does at least 1, as damage(5, 40) shows.
        Play.key(Play.FIRE);
        waitPhase(1, 10);
        assertEquals(2, ctx.getSpiritBox().getItemStack(0).getY());
        assertTrue(mine.getHp() >= mine.getMaxHp() - 2);
        // 魔瓶也能用：背包里可使用的道具都在选单上
        ctx.getSpiritBox().addItem(5, 1);
        command(b, BattleScreen.ITEM);
        // One DOWN moves to the second usable item, which is the bottle added above.
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        waitPhase(1, 10);
        assertEquals(mine.getMaxMp(), mine.getMp());

        // 自动战斗不用按键，MP 够时用技能；按任意键停下
        int hp = monster.getHp();
        command(b, BattleScreen.AUTO);
        // Sixty frames with no keys are enough for auto battle to hit and to spend MP. FIRE then
        // stops it at the next command phase.
        Play.frames(60);
        assertTrue(monster.getHp() < hp);
        assertTrue(mine.getMp() < mine.getMaxMp());
        Play.key(Play.FIRE);
        waitPhase(1, 10);

        // 捕获：剩下的生命越少越容易
        monster.setHp(1);
        command(b, BattleScreen.CAPTURE);
        waitPhase(4, 10);
        assertEquals(2, ctx.getSpiritBox().getSpiritCount());
        assertSame(monster, ctx.getSpiritBox().getSpirit(1));
        assertEquals(0, wild.getSpiritBox().getSpiritCount());
    }

    @Test
    public void damageFollowsAttackDefenseAndElement() {
        // 20 attack against 10 defence gives 20 - 10/2 = 15.
        assertEquals(15, BattleScreen.damage(20, 10, 0, 0, 0));
        // 火克冰，冰被火克
        assertEquals(22, BattleScreen.damage(20, 10, 3, 5, 0));
        assertEquals(7, BattleScreen.damage(20, 10, 5, 3, 0));
        // 5 - 40/2 is negative, and the result is held at 1.
        assertEquals(1, BattleScreen.damage(5, 40, 0, 0, 0));
        // 幸运 100 必定暴击
        assertEquals(30, BattleScreen.damage(20, 10, 0, 0, 100));
    }

    // 选攻击，返回是不是我方先出手（敌方先掉血）
    private static boolean playerActsFirst(MessageEntry mine, MessageEntry monster) {
        GameState.battleCause = 1;
        GameContext ctx = new GameContext(0);
        // Slot 0 is replaced so the tested spirit is the one that fights.
        ctx.getSpiritBox().getActiveSpirits().setElementAt(mine, 0);
        GameContext wild = new GameContext(1);
        wild.getSpiritBox().getActiveSpirits().addElement(monster);
        show(new BattleScreen(ctx, wild, 1));
        waitPhase(1, 10);
        // One FIRE on the ring, as it opens, gives the attack command.
        Host.key(Play.FIRE);
        // Waits at most 100 frames until anyone loses HP: the monster, the spirit or the hero. The
        // result is true when the monster was hit, meaning the player struck first.
        for (int i = 0; i < 100 && monster.getHp() == monster.getMaxHp() && mine.getHp() == mine.getMaxHp() && ctx.getHp() == ctx.getMaxHp(); i++) {
            Play.frames(1);
        }
        return monster.getHp() < monster.getMaxHp();
    }

    @Test
    public void theFasterSideActsFirst() {
        // 9 级的速度比 1 级快
        assertFalse(playerActsFirst(new MessageEntry(2, 0), new MessageEntry(30, 30, 9, 1)));
        assertTrue(playerActsFirst(new MessageEntry(2, 23, 9, 1), new MessageEntry(30, 0)));
    }

    // 挑战不是野外的战斗：不能捕获、不能逃跑；MP 不够用不了技能；换上另一只精灵
    @Test
    public void aChallengeRefusesCaptureAndEscapeASkillNeedsItsMpAndChangeSendsAnother() {
        map(9, 0, 256, 190);
        // A second spirit, number 24, is added so CHANGE has one to send.
        this.ctx.getSpiritBox().addSpirit(24);
        talk(2);
        BattleScreen b = fight();
        MessageEntry lilith = sturdy(this.ctx.getSpiritBox().getSpirit(0), 1);
        sturdy(this.ctx.getSpiritBox().getSpirit(1), 1);
        command(b, BattleScreen.CAPTURE);
        // A refusal only shows a message, and the next command can still be given.
        assertEquals("无法捕获!", Play.get(BattleScreen.class, b, "message"));
        command(b, BattleScreen.ESCAPE);
        assertEquals("无法逃跑!", Play.get(BattleScreen.class, b, "message"));
        // MP 为 0，哪个技能都付不起
        lilith.setMp(0);
        command(b, BattleScreen.SKILL);
        Play.key(Play.FIRE);
        assertEquals("MP不足!", Play.get(BattleScreen.class, b, "message"));
        // SOFT_RIGHT leaves the skill list before the next command.
        Play.key(Play.SOFT_RIGHT);
        command(b, BattleScreen.CHANGE);
        Play.key(Play.FIRE);
        waitPhase(1, 10);
        // mine now points at the second spirit.
        assertEquals(1, ((Integer) Play.get(BattleScreen.class, b, "mine")).intValue());
    }
}
