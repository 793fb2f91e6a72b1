/*
 * Exercises the overworld. open starts a new game with story progress 267, sets the static level
 * and hero position and shows a MapScreen; loaded waits until its HUD bars exist and it is the top
 * layer. Tests then walk the hero with held keys and read private MapScreen fields and static game
 * tables by reflection to check movement, camera, doors, gates, chests, searchable objects,
 * villagers and step counting. doorsAreSortedLeadBackAndReachEveryMap opens no screen and reads
 * only the door tables.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.Director;

// 地图：行走、镜头、传送门与关卡、宝箱与物件、遇敌机会、村民
@RunWith(Host.class)
public class WorldTest {

    private GameContext ctx;

    // 以第一章剧情走过开场位置（267）的主角进入地图 level，位置 (x, keyY)：脚下方块在第 keyY/16-1 行
    private MapScreen open(int level, int x, int keyY) {
        // Static state is reset on every open; EventTable.reset also closes chests opened by
        // earlier tests.
        GameState.mode = 1;
        GameState.battleCause = 0;
        EventTable.reset();
        this.ctx = new GameContext(0);
        this.ctx.getSpiritBox().storyProgress[0] = 267;
        this.ctx.getSpiritBox().tipFlags = 1;
        this.ctx.getSpiritBox().returnX = x;
        this.ctx.getSpiritBox().returnY = keyY;
        GameSave.levelId = (byte) level;
        MapScreen map = new MapScreen(this.ctx);
        Director.setScreen(map);
        return loaded(map);
    }

    private static MapScreen loaded(MapScreen map) {
        // Waits up to 100 frames until the private hudBars field is set and no other layer is
        // above the map, then two more frames.
        for (int i = 0; i < 100 && (Play.get(MapScreen.class, map, "hudBars") == null || Play.top() != map); i++) {
            Play.frames(1);
        }
        Play.frames(2);
        return map;
    }

    // 主角换到下一张地图后的地图
    private static MapScreen next(MapScreen old) {
        // Returns when the screen layer holds a different object; after 100 frames it goes on with
        // whatever screen is there.
        for (int i = 0; i < 100 && Play.layer("screen") == old; i++) {
            Play.frames(1);
        }
        return loaded((MapScreen) Play.layer("screen"));
    }

    // 村民不再走动、不挡路
    private static void calm(MapScreen map) {
        // Only clears active; villagers keep their places, and enemies must not be null here.
        Npc[] villagers = (Npc[]) field(map, "enemies");
        for (int i = 0; i < villagers.length; i++) {
            villagers[i].active = 0;
        }
    }

    // 一路按确定读完对话，直到战斗开始
    private static void fightFollows() {
        for (int i = 0; i < 20 && !(Play.layer("screen") instanceof BattleScreen); i++) {
            Play.key(Play.FIRE);
            Play.frames(3);
        }
        assertTrue(Play.layer("screen") instanceof BattleScreen);
    }

    private static Sprite hero(MapScreen map) {
        return (Sprite) Play.get(MapScreen.class, map, "player");
    }

    private static Object field(MapScreen map, String name) {
        return Play.get(MapScreen.class, map, name);
    }

    private static int intField(MapScreen map, String name) {
        return ((Number) field(map, name)).intValue();
    }

    @Test
    public void theHeroWalksOnTheStartMapAndTheCameraFollowsOnLargeMaps() throws Exception {
        MapScreen map = open(30, 80, 112);
        Sprite hero = hero(map);
        // Map 30 is 9 by 11 tiles, smaller than the 320 by 240 screen, so it is centred: (320 -
        // 144) / 2 = 88 and (240 - 176) / 2 = 32.
        assertEquals((320 - 9 * 16) / 2, MapScreen.viewport.offsetX);
        assertEquals((240 - 11 * 16) / 2, MapScreen.viewport.offsetY);
        // 轻点：走了一步、下一帧之前松开，只走一步
        Host.press(Play.LEFT);
        // Polls every millisecond and releases LEFT as soon as x changes, so exactly one step of 4
        // pixels is taken: 80 becomes 76, facing direction 2.
        for (int i = 0; i < 100 && hero.getX() == 80; i++) {
            Thread.sleep(1);
        }
        Host.release(Play.LEFT);
        Play.frames(2);
        assertEquals(76, hero.getX());
        assertEquals(2, hero.getDirection());
        Play.hold(Play.LEFT, 8);
        assertTrue(hero.getX() < 60);
        // 上面三行是墙：脚底停在第 3 行
        Play.hold(Play.UP, 30);
        // Foot y of 3 * 16 = 48 means the hero stopped right below the wall rows.
        assertEquals(3 * 16, hero.getFootY());

        map = open(1, 160, 200);
        calm(map);
        hero = hero(map);
        Play.hold(Play.RIGHT, 12);
        assertTrue(hero.getX() > 190);
        // On map 1 the camera scrolls with the hero: scrollX equals hero x + 16 - 160, half of the
        // 320-pixel view.
        assertEquals(hero.getX() + 16 - 160, MapScreen.viewport.scrollX);
    }

    @Test
    public void aDoorLeadsToTheNextMapAndBack() {
        // Starting at x 16 on row 11, a two-frame DOWN reaches the door to village 29.
        MapScreen map = open(30, 16, 11 * 16);
        Play.hold(Play.DOWN, 2);
        map = next(map);
        assertEquals(29, GameSave.levelId);
        // 村庄 29 的门口 (6,8)，向下走进门多 12 像素
        assertEquals(6 << 4, this.ctx.getSpiritBox().returnX);
        // Expected y is 8 * 16 + 12 - 30 = 110, the door row plus the 12 pixels walked in, with
        // the same 30-pixel offset used for returnY.
        assertEquals((8 << 4) + 12 - 30, hero(map).getY());
        Play.hold(Play.RIGHT, 30);
        next(map);
        assertEquals(30, GameSave.levelId);
    }

    @Test
    public void aGateAboveTheHerosProgressPushesHimBackWithAHint() {
        MapScreen map = open(7, 21 * 16, 12 * 16);
        // gateLevel 1 is too low for this gate: the hint opens, the level stays 7 and the hero
        // stays at or left of 22 * 16 = 352; with 2 he passes to map 8.
        this.ctx.getSpiritBox().gateLevel = 1;
        Play.hold(Play.RIGHT, 12);
        DialogPanel hint = (DialogPanel) Play.waitLayer("panel", DialogPanel.class, 3);
        assertEquals(7, GameSave.levelId);
        assertTrue(((String) Play.get(DialogPanel.class, hint, "text")).indexOf("马罗妮") > 0);
        assertTrue(hero(map).getFootX() <= 22 * 16);
        // Up to ten FIREs to close the hint before the second walk.
        for (int i = 0; i < 10 && Play.layer("panel") != null; i++) {
            Play.key(Play.FIRE);
        }
        this.ctx.getSpiritBox().gateLevel = 2;
        Play.hold(Play.RIGHT, 12);
        next(map);
        assertEquals(8, GameSave.levelId);
    }

    @Test
    public void aChestAsksThenRewardsAndStaysOpen() {
        // 宝箱 101 在草原 2 的 (5,17)，主角站在它下面
        MapScreen map = open(2, 92, 19 * 16);
        Play.hold(Play.UP, 8);
        Play.key(Play.FIRE);
        // uiMode 3 is the open question; after the second FIRE item 1 is in the bag and the chest
        // flag changes from 1 to 0x11.
        assertEquals(3, intField(map, "uiMode"));
        assertEquals("   你想打开这个宝箱吗？", field(map, "pendingText"));
        Play.key(Play.FIRE);
        assertTrue(Play.top() instanceof DialogPanel);
        assertEquals(1, this.ctx.getSpiritBox().findItems(1, -1, -1).size());
        assertEquals(0x11, EventTable.chestFlags[1][0]);

        // A new MapScreen on the same context reloads the map; the cached chest object 101 now
        // shows frame 1 and FIRE gives uiMode 4 with the empty-chest text.
        Director.setScreen(map = new MapScreen(this.ctx));
        loaded(map);
        assertEquals(1, ((ChestObject) ObjectCache.get("101")).frame);
        Play.hold(Play.UP, 4);
        Play.key(Play.FIRE);
        assertEquals(4, intField(map, "uiMode"));
        assertEquals("这个宝箱早已被某人洗劫一空。", field(map, "pendingText"));
        // 新游戏：宝箱重新关上
        EventTable.reset();
        assertEquals(1, EventTable.chestFlags[1][0]);
    }

    @Test
    public void aSearchableObjectGivesOnce() {
        // 冰雕 74 在大草原 4 的 (16,21)
        MapScreen map = open(4, 252, 23 * 16);
        int gold = this.ctx.getGold();
        Play.hold(Play.UP, 8);
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);
        assertTrue(Play.top() instanceof DialogPanel);
        // The first search adds 100 gold; a second one on a reloaded map gives uiMode 4 and no
        // more gold.
        assertEquals(gold + 100, this.ctx.getGold());

        Director.setScreen(map = new MapScreen(this.ctx));
        loaded(map);
        Play.hold(Play.UP, 4);
        Play.key(Play.FIRE);
        assertEquals(4, intField(map, "uiMode"));
        assertEquals(gold + 100, this.ctx.getGold());
    }

    @Test
    public void villagersWanderBlockTheHeroAndChallengeHim() {
        MapScreen map = open(2, 150, 200);
        Npc[] villagers = (Npc[]) field(map, "enemies");
        // x of the first five villagers goes to slots 0 to 4 and y to slots 5 to 9; after 60
        // frames at least one of them must have moved.
        int[] xy = new int[10];
        for (int i = 0; i < 5; i++) {
            xy[i] = villagers[i].getX();
            xy[i + 5] = villagers[i].getY();
        }
        Play.frames(60);
        boolean moved = false;
        for (int i = 0; i < 5; i++) {
            moved |= villagers[i].getX() != xy[i] || villagers[i].getY() != xy[i + 5];
        }
        assertTrue(moved);

        // 一个村民站在主角右边，不再走动
        calm(map);
        Sprite hero = hero(map);
        Npc villager = villagers[0];
        // Villager 0 is made active again as a challenger with max step 0, so it stays 40 pixels
        // right of the hero on the same y.
        villager.active = 1;
        villager.challenger = 1;
        villager.setMaxStep(0);
        villager.setX(hero.getX() + 40);
        villager.setY(hero.getY());
        Play.hold(Play.RIGHT, 15);
        // 撞上时村民会被推开两步，再走一下又撞上
        for (int i = 0; i < 10 && intField(map, "hitId") != 120; i++) {
            Play.hold(Play.RIGHT, 1);
        }
        assertEquals(120, intField(map, "hitId"));
        assertTrue(hero.getX() < villager.getX() - 8);
        Play.key(Play.FIRE);
        // FIRE on the villager sets battleCause 1, and the challenge dialog leads into a battle.
        assertEquals(1, GameState.battleCause);
        Play.waitTop(DialogPanel.class, 3);
        fightFollows();
    }

    // 门表按列排序；每扇门的去处有门通回来；从家 30 走得到每张地图
    @Test
    public void doorsAreSortedLeadBackAndReachEveryMap() {
        // Breadth-first walk from map 30: seen is both the visited list and the queue, and it
        // grows while the loop runs. Each door row holds its column in [0], its row in [1] and the
        // destination map in [2].
        Vector seen = new Vector();
        seen.addElement(new Integer(30));
        for (int n = 0; n < seen.size(); n++) {
            int level = ((Integer) seen.elementAt(n)).intValue();
            GameSave.levelId = (byte) level;
            // getTriggers reads the table for the static levelId, so levelId is set before each
            // new GameSave.
            byte[][] doors = new GameSave().getTriggers();
            for (int i = 0; i < doors.length; i++) {
                assertTrue(i == 0 || doors[i - 1][0] <= doors[i][0]);
                // 幻境 28 第 11 行的门是片头与标题菜单
                if (level == 28 && doors[i][1] == 11) {
                    continue;
                }
                Integer dest = new Integer(doors[i][2]);
                GameSave.levelId = doors[i][2];
                byte[][] back = new GameSave().getTriggers();
                boolean returns = false;
                for (int j = 0; j < back.length; j++) {
                    returns |= back[j][2] == level;
                }
                assertTrue(level + " -> " + dest, returns);
                if (!seen.contains(dest)) {
                    seen.addElement(dest);
                }
            }
        }
        // 32 distinct maps are reachable from map 30 through doors.
        assertEquals(32, seen.size());
    }

    @Test
    public void wallsBlockAndCornersSlideTheHeroAside() {
        // 村庄 29 的 (7,6) 右下角是实心的拐角：向上走撞到它就向左滑开
        MapScreen map = open(29, 108, 8 * 16);
        Sprite hero = hero(map);
        // One UP at x 108 slides the hero 2 pixels left to 106 and turns him to direction 2;
        // holding UP then passes the wall above row 6.
        Play.key(Play.UP);
        assertEquals(106, hero.getX());
        assertEquals(2, hero.getDirection());
        Play.hold(Play.UP, 16);
        assertTrue(hero.getFootY() < 6 * 16);
    }

    @Test
    public void theEncounterChanceRisesEverySixteenStepsOnFieldsOnly() {
        MapScreen map = open(1, 160, 200);
        Play.hold(Play.RIGHT, 6);
        // Map 1 is not a field, so six frames of walking leave the step counter at 0.
        assertEquals(0, intField(map, "stepCounter"));

        map = open(2, 150, 200);
        calm(map);
        // Alternating RIGHT and LEFT counts 16 steps without leaving the spot; the 17th step
        // resets the counter to 0 and changes the encounter chance.
        for (int i = 0; i < 16; i++) {
            Play.key(i % 2 == 0 ? Play.RIGHT : Play.LEFT);
        }
        assertEquals(16, intField(map, "stepCounter"));
        Play.key(Play.RIGHT);
        assertEquals(0, intField(map, "stepCounter"));
        // 这一次的机会是 1%：遇敌时机会回到 1000
        assertTrue(intField(map, "encounterChance") == 990 || MapScreen.encounterState == 1);
    }
}
