/*
 * Tests the town service people by placing the hero below one of them on map 1, walking into them,
 * choosing an entry from their option box and then driving the opened screen with keys. Results
 * are checked through gold, item counts, spirit stats and private screen fields read with
 * Play.get. The constructor sets story progress to 267 so the fuser is open unless a test lowers
 * it. step waits twelve frames after each key for panel animations, and waitClosed checks the
 * layer is gone and the map is back in draw mode 0.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.BaseScreen;
import engineModule.Director;

// 城镇里的服务人员（16-21）：信息、商店、进化、融合、未开放的提示、治疗
@RunWith(Host.class)
public class ServicesTest {

    // 16..21 号人物站在城镇第 10 行的这些列
    private static final int[] COLUMNS = {5, 8, 11, 20, 23, 26};

    /**
     * JUnit 4 builds a new test instance per test method, so each test starts from a new game;
     * static state such as GameSave.levelId is set again by town.
     */
    private GameContext game = new GameContext(0);

    public ServicesTest() {
        // beforeTheStoryReaches267TheFuserGivesANotice lowers this to 265 and gets a NoticeScreen
        // instead of the fusion screen.
        this.game.getSpiritBox().storyProgress[0] = 267;
    }

    // 在城镇里站到 id 号人物下方（提示已关）
    private void town(int id) {
        // levelId is static and read by the new MapScreen, so it must be set before construction.
        GameSave.levelId = 1;
        this.game.getSpiritBox().tipFlags = 1;
        // Column times 16 gives the pixel x: id 18 maps to COLUMNS[2] = 11, so x = 176. Ids
        // outside 16..21 throw ArrayIndexOutOfBoundsException.
        this.game.getSpiritBox().returnX = COLUMNS[id - 16] << 4;
        // 192 / 16 = 12, so the hero starts on row 12, two rows below the people on row 10, facing
        // up.
        this.game.getSpiritBox().returnY = 192;
        this.game.getSpiritBox().returnDir = 0;
        MapScreen map = new MapScreen(this.game);
        Director.setScreen(map);
        // Keys sent while loadResources runs are dropped, so the walk in choose must wait for
        // loading first.
        Play.waitLoaded(map, 150);
    }

    // 向上撞到 id 号人物，开选项框，选第 option 项
    private void choose(int id, int option) {
        town(id);
        // Holding UP for three frames walks into the person; FIRE opens the option box and option
        // DOWNs move to that entry, counted from 0.
        Play.hold(Play.UP, 3);
        Play.key(Play.FIRE);
        Play.keys(Play.DOWN, option);
        Play.key(Play.FIRE);
    }

    // 按键后等面板动画走完
    private static void step(int key) {
        Play.key(key);
        Play.frames(12);
    }

    private static void waitClosed(String layer) {
        // Polls up to 100 frames for the layer to clear, then waits two more frames before
        // asserting so the map has resumed.
        for (int i = 0; i < 100 && Play.layer(layer) != null; i++) {
            Play.frames(1);
        }
        Play.frames(2);
        assertNull(Play.layer(layer));
        assertEquals(0, MapScreen.drawMode);
    }

    private MessageEntry spirit(int id, int points) {
        // The new spirit is read back as the last entry of the box, which relies on addSpirit
        // appending it.
        this.game.getSpiritBox().addSpirit(id);
        MessageEntry spirit = this.game.getSpiritBox().getSpirit(this.game.getSpiritBox().getSpiritCount() - 1);
        spirit.setPoints(points);
        return spirit;
    }

    private int count(int itemId) {
        SpiritBox box = this.game.getSpiritBox();
        int n = 0;
        // findItems gives a Vector of stack indexes as strings; getY of each matching stack is
        // summed, so several stacks of one item add up and a missing item gives 0.
        for (int i = 0; i < box.findItems(itemId, itemId, itemId).size(); i++) {
            n += box.getItemStack(Integer.parseInt((String) box.findItems(itemId, itemId, itemId).elementAt(i))).getY();
        }
        return n;
    }

    // 等进化或融合的动画放完，停在结果框上
    private static void waitResult(BaseScreen s, Class type, String popup, int mode) {
        // Polls the private byte field named popup, declared on type, for up to 600 frames, about
        // 600 * 66 ms = 40 seconds, and fails if it never reaches mode.
        for (int i = 0; i < 600 && ((Byte) Play.get(type, s, popup)).byteValue() != mode; i++) {
            Play.frames(1);
        }
        assertEquals(mode, ((Byte) Play.get(type, s, popup)).byteValue());
    }

    @Test
    public void infoShowsThePersonAndTheLeadSpiritAndBackCloses() {
        // Option 1 on person 18 opens a StatusScreen in the dialog layer whose private game field
        // is that person's context.
        choose(18, 1);
        StatusScreen info = (StatusScreen) Play.waitLayer("dialog", StatusScreen.class, 5);
        GameContext person = (GameContext) Play.get(StatusScreen.class, info, "game");
        assertEquals("赛琳", person.getName());
        // 画出的简介是赛琳的
        Play.frames(10);
        // The drawn profile is read from the static text field of TextRenderer, which holds the
        // last text drawn after the ten frames above.
        assertEquals("精通精灵融合之术的魔女。", Play.get(TextRenderer.class, null, "text"));
        Play.key(Play.SOFT_RIGHT);
        waitClosed("dialog");
    }

    // 20 号的商店：买第二项（小血瓶，50 金，新游戏已带 3 个）
    @Test
    public void shopSellsAnItemForItsPrice() {
        // 200 gold minus the 50 price leaves 150, and the 3 small potions of a new game become 4.
        this.game.setGold(200);
        choose(20, 2);
        Play.waitLayer("panel", ShopScreen.class, 5);
        Play.frames(10);
        // DOWN moves the cursor to the second item, FIRE buys it, and the next FIRE closes the
        // purchase message.
        step(Play.DOWN);
        step(Play.FIRE);
        assertEquals(150, this.game.getGold());
        assertEquals(4, count(2));
        step(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
    }

    // 只卖三件、四件的商店也能画出，光标停在最后一件上
    @Test
    public void smallShopsDrawAndSellTheirLastItem() {
        this.game.setGold(1000);
        town(20);
        // Stocks of four and three items; five DOWNs exceed both lengths, so the cursor must stop
        // on the last item, whose name is in last at the same index.
        byte[][] stocks = {{1, 2, 3, 4}, {1, 2, 3}};
        String[] last = {"大血瓶", "中血瓶"};
        for (int s = 0; s < stocks.length; s++) {
            // These shops are built directly and pushed as panels, skipping the option box of
            // person 20.
            ShopScreen shop = new ShopScreen(this.game, stocks[s]);
            Director.pushPanel(shop);
            Play.waitLoaded(shop, 50);
            Play.frames(10);
            // drawExtras is called on an off-screen 320 by 240 image so that drawing a short stock
            // list is run and any exception fails the test.
            shop.drawExtras(Image.createImage(320, 240).getGraphics());
            Play.keys(Play.DOWN, 5);
            step(Play.FIRE);
            assertEquals("买下了" + last[s], Play.get(ShopScreen.class, shop, "message"));
            step(Play.FIRE);
            Play.key(Play.SOFT_RIGHT);
            waitClosed("panel");
        }
    }

    // 21 号的商店，第一项 500：金钱差 1 买不了，正好够就能买
    @Test
    public void shopRefusesTooLittleGold() {
        // 499 is one short of the 500 price: the first FIRE must leave gold and the count of item
        // 35 unchanged and set the refusal message.
        this.game.setGold(499);
        choose(21, 2);
        ShopScreen shop = (ShopScreen) Play.waitLayer("panel", ShopScreen.class, 5);
        Play.frames(10);
        step(Play.FIRE);
        assertEquals(499, this.game.getGold());
        assertEquals(0, count(35));
        assertEquals("金钱不足！", Play.get(ShopScreen.class, shop, "message"));
        step(Play.FIRE);
        // Gold is raised to exactly the price while the shop stays open; the next FIRE buys and
        // leaves 0.
        this.game.setGold(500);
        step(Play.FIRE);
        assertEquals(0, this.game.getGold());
        assertEquals(1, count(35));
        step(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
    }

    // 17 号：选一只可以进化的精灵，注入进化石，进化成下一形态
    @Test
    public void evolveTurnsASpiritIntoItsNextForm() {
        // One spirit of id 24 with 9 points joins the starting spirit, and one stone of item 24
        // goes into the bag.
        spirit(24, 9);
        this.game.getSpiritBox().addItem(24, 1);
        choose(17, 2);
        EvolveScreen evolve = (EvolveScreen) Play.waitLayer("panel", EvolveScreen.class, 5);
        Play.frames(10);
        // These keys pick the spirit and inject the stone; the assertion below shows the stone has
        // left the bag. Two LEFTs and FIRE then start the evolution.
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.FIRE);
        assertEquals(0, count(24));
        step(Play.LEFT);
        step(Play.LEFT);
        step(Play.FIRE);
        // popupMode 4 is the success result box; the next FIRE moves it to 6 before the screen can
        // be closed.
        waitResult(evolve, EvolveScreen.class, "popupMode", 4);
        // Index 1 because index 0 holds the starting spirit of a new game.
        MessageEntry evolved = this.game.getSpiritBox().getSpirit(1);
        assertEquals(24, evolved.getStat(MessageEntry.ATTR_ID));
        assertEquals(2, evolved.getGrade());
        // The new form may have either of two race kinds, so both are accepted.
        assertTrue(evolved.getStat(MessageEntry.RACE_KIND) == 10 || evolved.getStat(MessageEntry.RACE_KIND) == 16);
        step(Play.FIRE);
        waitResult(evolve, EvolveScreen.class, "popupMode", 6);
        step(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
        // The injected stone stays used after closing, unlike the unused stones in
        // leavingGivesUnusedStonesBack.
        assertEquals(0, count(24));
    }

    // 成功率 = 力量/阶位 + 4×上位石 + 2×下位石；失败时阶内进度（属性 5）清零，形态不变，石头用掉
    @Test
    public void evolveFailureResetsTheProgress() {
        MessageEntry spirit = spirit(24, 9);
        // Strength -10 at grade 1 makes the strength term -10; even 4 from one stone leaves the
        // rate at -6, so the attempt fails.
        spirit.setStrength(-10);
        spirit.setRest(50);
        this.game.getSpiritBox().addItem(23, 1);
        choose(17, 2);
        EvolveScreen evolve = (EvolveScreen) Play.waitLayer("panel", EvolveScreen.class, 5);
        Play.frames(10);
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.LEFT);
        step(Play.LEFT);
        step(Play.FIRE);
        waitResult(evolve, EvolveScreen.class, "popupMode", 5);
        // assertSame shows the same spirit object stays at index 1 after the failure, with grade
        // and race kind unchanged.
        assertSame(spirit, this.game.getSpiritBox().getSpirit(1));
        assertEquals(1, spirit.getGrade());
        assertEquals(24, spirit.getStat(MessageEntry.RACE_KIND));
        assertEquals(0, spirit.getStat(5));
        step(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
        assertEquals(0, count(23));
    }

    // 进化和融合界面：注入后离开，石头回到背包
    @Test
    public void leavingGivesUnusedStonesBack() {
        // Three stones of items 23 and 24 and one each of 25 and 26; two injections move two of
        // the three 23/24 stones out of the bag, leaving 1.
        this.game.getSpiritBox().addItem(23, 1);
        this.game.getSpiritBox().addItem(24, 2);
        this.game.getSpiritBox().addItem(25, 1);
        this.game.getSpiritBox().addItem(26, 1);
        choose(17, 2);
        Play.waitLayer("panel", EvolveScreen.class, 5);
        Play.frames(10);
        step(Play.RIGHT);
        step(Play.RIGHT);
        for (int i = 0; i < 2; i++) {
            step(Play.FIRE);
            step(Play.FIRE);
            step(Play.FIRE);
        }
        assertEquals(1, count(23) + count(24));
        // Closing must put both injected stones back: counts return to 1 and 2.
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
        assertEquals(1, count(23));
        assertEquals(2, count(24));
        // The fusion screen takes one of the two 25/26 stones; their total drops from 2 to 1 and
        // is restored on close.
        choose(18, 2);
        Play.waitLayer("panel", FusionScreen.class, 5);
        Play.frames(10);
        step(Play.RIGHT);
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.FIRE);
        assertEquals(1, count(25) + count(26));
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
        assertEquals(1, count(25));
        assertEquals(1, count(26));
    }

    // 打开 18 号的融合界面，按键选主精灵（第二只）、副精灵（第三只），注入一块融合石，融合
    private FusionScreen fuseSecondAndThird() {
        // Adds one stone of item 26 and drives the keys; callers create the spirits at indexes 1
        // and 2 first, and the returned screen is passed to waitResult.
        this.game.getSpiritBox().addItem(26, 1);
        choose(18, 2);
        FusionScreen fusion = (FusionScreen) Play.waitLayer("panel", FusionScreen.class, 5);
        Play.frames(10);
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.DOWN);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.DOWN);
        step(Play.DOWN);
        step(Play.FIRE);
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.LEFT);
        step(Play.LEFT);
        step(Play.FIRE);
        return fusion;
    }

    // 18 号（剧情过 267 后）：融合后主精灵变化，副精灵消失，副精灵的系列技能传给主精灵
    @Test
    public void fuseChangesTheMainSpiritAndTheSecondIsGone() {
        MessageEntry main = spirit(24, 1);
        main.setGrade(2);
        MessageEntry second = spirit(26, 9);
        // Attack 200 on both spirits here, against -1000 in the failure test, decides whether the
        // fusion succeeds.
        main.setAttack(200);
        second.setAttack(200);
        // 副精灵会两个一阶系列技能（暗之爪、烈焰冲击）
        for (int i = 0; i < 7; i++) {
            // Skill slots SKILL_BASE to SKILL_BASE + 6: i = 0 gives 17, i = 1 gives 27, the rest
            // 0; the check below expects both ids on the main spirit.
            second.setAttrValue(MessageEntry.SKILL_BASE + i, i < 2 ? 17 + 10 * i : 0);
        }
        FusionScreen fusion = fuseSecondAndThird();
        waitResult(fusion, FusionScreen.class, "dialogMode", 4);
        // Two spirits remain, the starting spirit and main, since second is removed.
        assertEquals(2, this.game.getSpiritBox().getSpiritCount());
        assertSame(main, this.game.getSpiritBox().getSpirit(1));
        assertFalse(this.game.getSpiritBox().getActiveSpirits().contains(second));
        // 18 + 9/2 = 22：二阶 1 级；光与火融合成雷
        assertEquals(2, main.getGrade());
        assertEquals(1, main.getPoints());
        assertEquals(4, main.getElement());
        String skills = "";
        for (int i = 0; i < main.getSkillIds().length; i++) {
            // Ids are joined with a leading space each so indexOf can look for whole ids such as "
            // 17" and " 27".
            skills += " " + main.getSkillIds()[i];
        }
        assertTrue(skills, skills.indexOf(" 17") >= 0 && skills.indexOf(" 27") >= 0);
        step(Play.FIRE);
        waitResult(fusion, FusionScreen.class, "dialogMode", 6);
        step(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
    }

    // 融合失败：副精灵消失，主精灵不变；关掉结果框的一键不再触发菜单，之后的提示照常打开
    @Test
    public void aFailedFusionLosesTheSecondAndItsKeyOnlyClosesTheResult() {
        MessageEntry main = spirit(24, 9);
        MessageEntry second = spirit(26, 9);
        // Attack -1000 on both spirits makes this fusion fail.
        main.setAttack(-1000);
        second.setAttack(-1000);
        FusionScreen fusion = fuseSecondAndThird();
        waitResult(fusion, FusionScreen.class, "dialogMode", 5);
        assertFalse(this.game.getSpiritBox().getActiveSpirits().contains(second));
        assertEquals(1, main.getGrade());
        assertEquals(9, main.getPoints());
        // 这一键只关掉结果框
        step(Play.FIRE);
        // After the close key the title still shows the failure text, so no new menu action ran.
        assertEquals("融合失败", Play.get(FusionScreen.class, fusion, "titleLine"));
        // 再按：没选精灵就融合，提示框打开（文字只在框展开后画出）
        step(Play.FIRE);
        // dialogMode 1 with the select-spirit title and an open PopupPanel show the second FIRE
        // started a new fusion with nothing chosen.
        assertEquals(1, ((Byte) Play.get(FusionScreen.class, fusion, "dialogMode")).byteValue());
        assertEquals("请选择精灵！", Play.get(FusionScreen.class, fusion, "titleLine"));
        // dialogPanel is declared on BattleHud, so that class is the owner given to Play.get.
        assertTrue(((PopupPanel) Play.get(BattleHud.class, fusion, "dialogPanel")).open);
        step(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
    }

    // 副精灵阶内等级不到 9、光配暗不收；选了王位精灵则不能融合
    @Test
    public void fuseRefusesWeakLightWithDarkAndKingSpirits() {
        // The starting spirit at index 0; the first attempt is refused with the cannot-fuse title,
        // and after its points are set to 9 the same FIRE reaches dialogMode 2.
        MessageEntry lilith = this.game.getSpiritBox().getSpirit(0);
        spirit(24, 9);
        // The spirit of id 27 at grade 3 is the one picked later; fusion is refused and all three
        // spirits stay.
        spirit(27, 9).setGrade(3);
        this.game.getSpiritBox().addItem(26, 1);
        choose(18, 2);
        FusionScreen fusion = (FusionScreen) Play.waitLayer("panel", FusionScreen.class, 5);
        Play.frames(10);
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.DOWN);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.FIRE);
        assertEquals("这个精灵不能", Play.get(FusionScreen.class, fusion, "titleLine"));
        step(Play.FIRE);
        lilith.setPoints(9);
        step(Play.FIRE);
        assertEquals(2, ((Byte) Play.get(FusionScreen.class, fusion, "dialogMode")).byteValue());
        step(Play.FIRE);
        step(Play.DOWN);
        step(Play.DOWN);
        step(Play.FIRE);
        step(Play.RIGHT);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.FIRE);
        step(Play.LEFT);
        step(Play.LEFT);
        step(Play.FIRE);
        assertEquals("王位精灵不能融合！", Play.get(FusionScreen.class, fusion, "titleLine"));
        assertEquals(3, this.game.getSpiritBox().getSpiritCount());
        step(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
    }

    @Test
    public void beforeTheStoryReaches267TheFuserGivesANotice() {
        // 265 is below 267, so option 2 of person 18 opens a NoticeScreen instead of fusion.
        this.game.getSpiritBox().storyProgress[0] = 265;
        choose(18, 2);
        Play.waitLayer("panel", NoticeScreen.class, 5);
        Play.frames(10);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
    }

    // 19 号：免费治疗，主角和每只精灵的生命、魔法回满
    @Test
    public void theHealerRestoresTheHeroAndEverySpirit() {
        // HP 1, MP 0 and hero HP 5 are all below their maxima, so one FIRE must raise each of them
        // back to its maximum.
        MessageEntry spirit = spirit(24, 9);
        spirit.setHp(1);
        spirit.setMp(0);
        this.game.setHp(5);
        choose(19, 2);
        Play.waitLayer("panel", NpcMenuScreen.class, 5);
        Play.frames(10);
        step(Play.FIRE);
        assertEquals(this.game.getMaxHp(), this.game.getHp());
        assertEquals(spirit.getMaxHp(), spirit.getHp());
        assertEquals(spirit.getMaxMp(), spirit.getMp());
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
    }

    // 20 号的第四项“融合”打开的融合界面也能关上，回到地图
    @Test
    public void fusionFromTheShopkeeperClosesAgain() {
        // Option 3 on person 20 opens fusion; after closing, both panel and dialog must be empty
        // and the map on top.
        choose(20, 3);
        Play.waitTop(FusionScreen.class, 5);
        Play.frames(10);
        Play.key(Play.SOFT_RIGHT);
        waitClosed("panel");
        assertNull(Play.layer("dialog"));
        assertTrue(Play.top() instanceof MapScreen);
    }
}
