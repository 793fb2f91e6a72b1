/*
 * Drives the map's pause menu with real keys and checks what each entry does to game data and to
 * the map underneath. hero builds a new-game context past the opening story, map installs it on
 * map 30 and waits for loading, and open selects a menu entry by counting RIGHT presses from the
 * first entry. Tests then act on the opened screen, read state through Play.get or the context's
 * getters, and go back with SOFT_RIGHT, checking the same map instance is on top again.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import engineModule.BaseScreen;
import engineModule.Director;

// 地图菜单：各项的打开与返回，队伍与装备、精灵、物品、任务、系统、提示
@RunWith(Host.class)
public class MapMenuTest {

    // 新游戏的主角，剧情已过马罗妮的考验（地图上没有自动播放的脚本）
    static GameContext hero(boolean tips) {
        GameContext ctx = new GameContext(0);
        // Story 263 leaves no scene to start by itself, and bit 0 of tipFlags picks the hints: 0
        // shows the first-time hint screens, 1 turns them off.
        ctx.getSpiritBox().storyProgress[0] = 263;
        ctx.getSpiritBox().tipFlags = tips ? 0 : 1;
        return ctx;
    }

    static MapScreen map(GameContext ctx) {
        // Map 30, stage 0 and mode 1 are set before MapScreen is built.
        GameSave.levelId = 30;
        GameState.stage = 0;
        GameState.mode = 1;
        MapScreen map = new MapScreen(ctx);
        Director.setScreen(map);
        Play.waitLoaded(map, 100);
        Play.frames(5);
        return map;
    }

    // 打开地图菜单，向右移到第 entry 项并打开，等到 type 类型的屏幕
    static BaseScreen open(int entry, Class type) {
        // Entry numbers used in this class: 0 team and equipment, 1 spirits, 2 items, 3 quests, 4
        // system, 5 tips, 6 back to the map, 7 exit.
        Play.key(Play.SOFT_LEFT);
        Play.waitTop(WorldScreen.class, 3);
        Play.keys(Play.RIGHT, entry);
        Play.key(Play.FIRE);
        return Play.waitTop(type, 3);
    }

    static void backToMap(MapScreen map) {
        Play.key(Play.SOFT_RIGHT);
        // Asserting the same instance shows backing out returns to the existing map rather than
        // building a new one.
        assertSame(map, Play.waitTop(MapScreen.class, 3));
    }

    @Test
    public void eachEntryOpensAndBackLeavesTheMapAsItWas() {
        MapScreen map = map(hero(true));
        Sprite player = (Sprite) Play.get(MapScreen.class, map, "player");
        int x = player.getX();
        int y = player.getY();
        // 第一次打开菜单先显示它的提示
        Play.key(Play.SOFT_LEFT);
        Play.waitTop(HelpScreen2.class, 3);
        Play.key(Play.FIRE);
        Play.waitTop(WorldScreen.class, 3);
        // LEFT from entry 0 wraps to the last entry, 7, and two RIGHT presses go 7 → 0 → 1.
        Play.key(Play.LEFT);
        assertEquals(7, ((Byte) Play.get(MapScreen.class, map, "menuIndex")).byteValue());
        Play.key(Play.RIGHT);
        Play.key(Play.RIGHT);
        assertEquals(1, ((Byte) Play.get(MapScreen.class, map, "menuIndex")).byteValue());
        backToMap(map);

        Class[] screens = {EquipScreen.class, SpiritSelectScreen.class, SkillScreen.class, QuestScreen.class, SettingsScreen.class};
        for (int i = 0; i < screens.length; i++) {
            // 队伍、精灵、物品第一次打开时先显示提示
            open(i, i < 3 ? HelpScreen2.class : screens[i]);
            // For entries 0 to 2 the hint comes first, and FIRE dismisses it to reach the real
            // screen.
            if (i < 3) {
                Play.key(Play.FIRE);
                Play.waitTop(screens[i], 3);
            }
            Play.frames(3);
            backToMap(map);
            // 屏幕关掉面板后才清 drawMode：等下一帧再读
            Play.frames(1);
            assertEquals(0, MapScreen.drawMode);
        }
        // Entry 6 just returns to the map, entry 7 opens ExitScreen, which back closes, and entry
        // 5 shows the tips screen.
        open(6, MapScreen.class);
        open(7, ExitScreen.class);
        backToMap(map);
        open(5, HelpScreen2.class);
        backToMap(map);

        Play.frames(10);
        // After every panel has been opened and closed, ui mode and HUD offset are 0 again, the
        // hero has not moved, and the map is still 30.
        assertEquals(0, ((Byte) Play.get(MapScreen.class, map, "uiMode")).byteValue());
        assertEquals(0, ((Integer) Play.get(MapScreen.class, map, "hudOffset")).intValue());
        assertEquals(x, player.getX());
        assertEquals(y, player.getY());
        assertEquals(30, GameSave.levelId);
    }

    static int state(BattleHud screen) {
        return ((Byte) Play.get(BattleHud.class, screen, "state")).byteValue();
    }

    static int percent(MapScreen map, int bar) {
        HudBar[] bars = (HudBar[]) Play.get(MapScreen.class, map, "hudBars");
        return ((Integer) Play.get(HudBar.class, bars[bar], "percent")).intValue();
    }

    @Test
    public void teamEquipsAnItemFromTheBagAndTakesItOff() {
        GameContext ctx = hero(false);
        SpiritBox box = ctx.getSpiritBox();
        // Items 63, 13, 15 and 45 are the four equipment pieces the list scrolls through.
        box.addItem(63, 1);
        box.addItem(13, 1);
        box.addItem(15, 1);
        box.addItem(45, 1);
        MapScreen map = map(ctx);
        open(0, EquipScreen.class);
        // 装备 → 第一栏 → 背包里的装备（四件，先翻到底再返回、重开：列表从头显示）→ 增减一览 → 确定
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);
        Play.frames(3);
        Play.keys(Play.DOWN, 3);
        Play.key(Play.SOFT_RIGHT);
        Play.frames(10);
        Play.key(Play.FIRE);
        Play.frames(3);
        Play.key(Play.FIRE);
        Play.frames(3);
        Play.key(Play.FIRE);
        Play.frames(5);
        // Item 63 now fills slot 0 and has left the bag, and with it defense reads 18 and maximum
        // hp 150.
        assertEquals(63, box.getSlot(0).getX());
        assertEquals(0, box.findItems(63, 63, 63).size());
        assertEquals(18, ctx.getDefense());
        assertEquals(150, ctx.getMaxHp());
        // Hp is raised to the new maximum so unequipping can show it clipped from 150 back to 100.
        ctx.setHp(150);
        // 卸下 → 第一栏：生命上限回落，生命随之截断
        Play.key(Play.SOFT_RIGHT);
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);
        assertTrue(box.getSlotItems(0).isEmpty());
        assertEquals(1, box.findItems(63, 63, 63).size());
        // Defense falls from 18 to 8, so item 63 gave 10.
        assertEquals(8, ctx.getDefense());
        assertEquals(100, ctx.getHp());
        Play.key(Play.SOFT_RIGHT);
        backToMap(map);
    }

    @Test
    public void equippingReplacesTheSlotsItemAndSumsBothSlots() {
        GameContext ctx = hero(false);
        SpiritBox box = ctx.getSpiritBox();
        box.addItem(13, 1);
        box.addItem(15, 1);
        box.addItem(45, 1);
        box.addItem(16, 1);
        // 只列出装备（血瓶不在其中）
        assertEquals(4, box.listEquipment().size());
        // equipItem takes a bag index, read here as the first numeric string findItems returns for
        // the item.
        box.equipItem(0, Integer.parseInt((String) box.findItems(13, 13, 13).elementAt(0)));
        assertEquals(13, ctx.getAttack());
        // 同一栏换上铁剑：木剑回到背包
        box.equipItem(0, Integer.parseInt((String) box.findItems(15, 15, 15).elementAt(0)));
        // Attack is 13 with item 13 and 20 with item 15; with both slots empty it is back to 10,
        // so item 13 gives 3 and item 15 gives 10.
        assertEquals(20, ctx.getAttack());
        assertEquals(1, box.findItems(13, 13, 13).size());
        // Item 16 in slot 1 leaves attack at 20 and brings defense to 11.
        box.equipItem(1, Integer.parseInt((String) box.findItems(16, 16, 16).elementAt(0)));
        assertEquals(20, ctx.getAttack());
        assertEquals(11, ctx.getDefense());
        // 增减一览与当前装备相比：冰之剑 攻击 +26、速度 -3，比铁剑多 16
        int ice = Integer.parseInt((String) box.findItems(45, 45, 45).elementAt(0));
        // getEffects(slot, bag index, row) returns two strings, the second a signed change against
        // the item now in the slot: item 45's attack +26 against item 15's +10 gives +16.
        assertEquals("4", box.getEffects(0, ice, 0).elementAt(0));
        assertEquals("+16", box.getEffects(0, ice, 0).elementAt(1));
        assertEquals("5", box.getEffects(0, ice, 1).elementAt(0));
        assertEquals("-3", box.getEffects(0, ice, 1).elementAt(1));
        // 木剑换下第二栏的布衣：攻击 +3，防御 -3
        int wood = Integer.parseInt((String) box.findItems(13, 13, 13).elementAt(0));
        // Item 13 in slot 1 adds 3 attack and loses the 3 defense of the item it would replace.
        assertEquals("+3", box.getEffects(1, wood, 0).elementAt(1));
        assertEquals("-3", box.getEffects(1, wood, 1).elementAt(1));
        box.unequip(0);
        box.unequip(0);
        // Attack returns to the base 10 and item 15 is back in the bag.
        assertEquals(10, ctx.getAttack());
        assertEquals(1, box.findItems(15, 15, 15).size());
    }

    @Test
    public void spiritsShowDetailsChangeTheLeadAndAbandonOne() {
        GameContext ctx = hero(false);
        SpiritBox box = ctx.getSpiritBox();
        box.addSpirit(24);
        box.addSpirit(25);
        // The second spirit is set to half hp; once it leads, bar 0 should read 50.
        box.getSpirit(1).setHp(box.getSpirit(1).getMaxHp() / 2);
        MapScreen map = map(ctx);
        assertEquals(100, percent(map, 0));
        SpiritSelectScreen spirits = (SpiritSelectScreen) open(1, SpiritSelectScreen.class);
        // 查看第二只的资料，翻到最后一行（技能）
        Play.key(Play.FIRE);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.frames(3);
        // State 2 is the details view opened by FIRE on the second row.
        assertEquals(2, state(spirits));
        // Twenty DOWN presses run past the last row, and topIndex stops at 16.
        Play.keys(Play.DOWN, 20);
        assertEquals(16, ((Byte) Play.get(SpiritSelectScreen.class, spirits, "topIndex")).byteValue());
        Play.key(Play.FIRE);
        Play.frames(3);
        // 首发 → 第二只（光标仍在第二行）→ 确认
        Play.key(Play.SOFT_RIGHT);
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);
        Play.frames(3);
        Play.key(Play.FIRE);
        assertEquals("火狐", box.getSpirit(0).getName());
        assertEquals("莉莉丝", box.getSpirit(1).getName());
        Play.frames(3);
        // 舍弃 → 第三只 → 确认
        Play.key(Play.SOFT_RIGHT);
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        Play.keys(Play.DOWN, 2);
        Play.key(Play.FIRE);
        Play.frames(3);
        Play.key(Play.FIRE);
        assertEquals(2, box.getSpiritCount());
        assertEquals("莉莉丝", box.getSpirit(1).getName());
        Play.key(Play.FIRE);
        Play.frames(3);
        Play.key(Play.SOFT_RIGHT);
        backToMap(map);
        Play.frames(2);
        // 状态条显示新的首发
        assertEquals(50, percent(map, 0));
        // The partner head on the map must be the same image object ResourceLoader gives for
        // spirit 24, the new lead.
        assertSame(ResourceLoader.getImage("/res/head/24"), Play.get(MapScreen.class, map, "partnerHead"));
    }

    // 从地图菜单打开精灵界面，对第 row 只精灵做 menu 项（1 首发，2 舍弃）
    static SpiritSelectScreen choose(int menu, int row) {
        SpiritSelectScreen spirits = (SpiritSelectScreen) open(1, SpiritSelectScreen.class);
        // menu is the number of RIGHT presses from the first command, and row the number of DOWN
        // presses.
        Play.keys(Play.RIGHT, menu);
        Play.key(Play.FIRE);
        Play.keys(Play.DOWN, row);
        Play.key(Play.FIRE);
        Play.frames(3);
        return spirits;
    }

    // 关掉提示，退回地图
    static void leave(MapScreen map) {
        Play.key(Play.FIRE);
        Play.frames(5);
        Play.key(Play.SOFT_RIGHT);
        backToMap(map);
    }

    @Test
    public void abandoningIsRefusedForLilithTheLastSpiritAndWhileTheStoryNeedsIt() {
        GameContext ctx = hero(false);
        SpiritBox box = ctx.getSpiritBox();
        box.addSpirit(24);
        MapScreen map = map(ctx);
        // Each refusal puts the screen in state 5 with a message: first the starting spirit on row
        // 0, then at story 265 the second spirit, then with the starting spirit removed by hand
        // the only spirit left.
        SpiritSelectScreen spirits = choose(2, 0);
        assertEquals(5, state(spirits));
        assertEquals("不能丢弃！", Play.get(SpiritSelectScreen.class, spirits, "message"));
        leave(map);
        box.storyProgress[0] = 265;
        spirits = choose(2, 1);
        assertEquals(5, state(spirits));
        assertEquals("一个精灵！", Play.get(SpiritSelectScreen.class, spirits, "message"));
        leave(map);
        box.storyProgress[0] = 263;
        box.getActiveSpirits().removeElementAt(0);
        spirits = choose(2, 0);
        assertEquals(5, state(spirits));
        assertEquals("必须保留", Play.get(SpiritSelectScreen.class, spirits, "spiritName"));
        // Removing the starting spirit by hand left one spirit, and the refusal keeps it.
        assertEquals(1, box.getSpiritCount());
        leave(map);
    }

    @Test
    public void aFallenSpiritCannotLeadAndTheOthersKeepTheirOrder() {
        GameContext ctx = hero(false);
        SpiritBox box = ctx.getSpiritBox();
        box.addSpirit(24);
        box.addSpirit(25);
        box.getSpirit(1).setHp(0);
        MapScreen map = map(ctx);
        // The second spirit has 0 hp, so choosing it as lead is refused.
        SpiritSelectScreen spirits = choose(1, 1);
        assertEquals(5, state(spirits));
        assertEquals("不能首发！", Play.get(SpiritSelectScreen.class, spirits, "message"));
        leave(map);
        // Row 2 is allowed and reaches state 3, the confirm step; after FIRE it leads and the
        // other two keep their order.
        spirits = choose(1, 2);
        assertEquals(3, state(spirits));
        Play.key(Play.FIRE);
        assertEquals("冰狼", box.getSpirit(0).getName());
        assertEquals("莉莉丝", box.getSpirit(1).getName());
        assertEquals("火狐", box.getSpirit(2).getName());
        leave(map);
    }

    @Test
    public void itemsUseAPotionOnTheHurtLeadUntilTheBagIsEmpty() {
        GameContext ctx = hero(false);
        SpiritBox box = ctx.getSpiritBox();
        // The bag is trimmed so a single use of item 2 empties it, as the check after using it
        // shows.
        box.removeItem(0, 2);
        MessageEntry lilith = box.getSpirit(0);
        lilith.setHp(10);
        MapScreen map = map(ctx);
        // 10 hp reads 25 percent, so the maximum is 40, and the potion heals up to 40.
        assertEquals(25, percent(map, 0));
        SkillScreen items = (SkillScreen) open(2, SkillScreen.class);
        // 小血瓶 → 莉莉丝
        Play.key(Play.FIRE);
        Play.frames(3);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(40, lilith.getHp());
        assertTrue(box.findItems(2, 2, 2).isEmpty());
        Play.key(Play.FIRE);
        Play.frames(3);
        // 背包空了：列表为空，确定不再选择对象
        assertEquals(0, items.listCount);
        // With listCount 0, FIRE leaves the screen in state 0 instead of opening a target choice.
        Play.key(Play.FIRE);
        assertEquals(0, state(items));
        backToMap(map);
        Play.frames(2);
        // Bar 0 is back at 100 after the heal.
        assertEquals(100, percent(map, 0));
    }

    @Test
    public void itemsHealUpToTheMaximumAndOnlyUsableItemsAreListed() {
        GameContext ctx = hero(false);
        SpiritBox box = ctx.getSpiritBox();
        box.addItem(13, 1);
        box.addItem(5, 1);
        ctx.setHp(50);
        MessageEntry lilith = box.getSpirit(0);
        lilith.setMp(0);
        MapScreen map = map(ctx);
        SkillScreen items = (SkillScreen) open(2, SkillScreen.class);
        // Only usable items are counted: item 13 is equipment, so the list has the potion and item
        // 5.
        assertEquals(2, items.listCount);
        // 小血瓶给主角：80 点只补到上限
        Play.key(Play.FIRE);
        Play.key(Play.FIRE);
        // 50 hp plus 80 would be 130, clipped to the maximum of 100, and the potion stack at bag
        // index 0 drops to 2.
        assertEquals(100, ctx.getHp());
        assertEquals(2, box.getItemStack(0).getY());
        Play.key(Play.FIRE);
        Play.frames(3);
        // 小魔瓶给首发精灵
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        // Mp goes from 0 to 14, and item 5's stack is used up, so the list shrinks to 1.
        assertEquals(14, lilith.getMp());
        assertEquals(1, items.listCount);
        Play.key(Play.FIRE);
        Play.frames(3);
        backToMap(map);
    }

    static String note() {
        // Opens quests, reads the note shown, and closes back to the map without checking it is
        // the same instance.
        QuestScreen quest = (QuestScreen) open(3, QuestScreen.class);
        String note = (String) Play.get(QuestScreen.class, quest, "note");
        Play.key(Play.SOFT_RIGHT);
        Play.waitTop(MapScreen.class, 3);
        return note;
    }

    @Test
    public void questsShowTheCurrentNoteAsTheStoryMoves() {
        GameContext ctx = hero(false);
        ctx.getSpiritBox().storyProgress[0] = 258;
        map(ctx);
        assertEquals("到房间外看看！", note());
        // 走到房门口，莉莉丝出现的对话（脚本 2）记下新的任务
        Play.hold(Play.DOWN, 4);
        // DOWN for 4 and LEFT for 10 walk the hero to the door; SOFT_LEFT every 3 frames, at most
        // 30 times, steps through the dialog until the map is on top again.
        Play.hold(Play.LEFT, 10);
        Play.waitTop(DialogPanel.class, 10);
        for (int i = 0; i < 30 && Play.top() instanceof DialogPanel; i++) {
            Play.key(Play.SOFT_LEFT);
            Play.frames(3);
        }
        Play.waitTop(MapScreen.class, 3);
        assertEquals("去村子里找马罗妮。", note());
    }

    @Test
    public void systemMusicOffHoldsAndBackCloses() {
        MapScreen map = map(hero(false));
        SettingsScreen system = (SettingsScreen) open(4, SettingsScreen.class);
        // 音乐 → 关闭
        Play.key(Play.FIRE);
        // FIRE on music gives state 3, the on and off choice, where RIGHT and FIRE pick off.
        assertEquals(3, state(system));
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        backToMap(map);
        assertFalse(InputState.isSoundOn());
        system = (SettingsScreen) open(4, SettingsScreen.class);
        Play.key(Play.FIRE);
        // Reopened, the choice starts at 1, off, and LEFT alone turns sound back on without FIRE.
        assertEquals(1, ((Byte) Play.get(SettingsScreen.class, system, "selected")).byteValue());
        Play.key(Play.LEFT);
        assertTrue(InputState.isSoundOn());
        Play.key(Play.SOFT_RIGHT);
        // 返回
        Play.keys(Play.RIGHT, 2);
        // Two RIGHT presses from the first entry reach the return entry, which closes the system
        // screen to the map.
        Play.key(Play.FIRE);
        assertSame(map, Play.waitTop(MapScreen.class, 3));
    }

    @Test
    public void tipsSwitchTheFirstTimeHintsOff() {
        GameContext ctx = hero(true);
        MapScreen map = map(ctx);
        Play.key(Play.SOFT_LEFT);
        Play.waitTop(HelpScreen2.class, 3);
        Play.key(Play.FIRE);
        Play.waitTop(WorldScreen.class, 3);
        // Entry 5 shows the tips screen; RIGHT then FIRE there sets bit 0 of tipFlags and returns
        // to the map.
        Play.keys(Play.RIGHT, 5);
        Play.key(Play.FIRE);
        Play.waitTop(HelpScreen2.class, 3);
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        Play.waitTop(MapScreen.class, 3);
        assertEquals(1, ctx.getSpiritBox().tipFlags & 1);
        // 队伍、精灵、物品第一次打开时不再先显示提示
        for (int i = 0; i < 3; i++) {
            // With the bit set, entries 0 to 2 open their screens directly and no hint comes
            // first.
            open(i, i == 0 ? EquipScreen.class : i == 1 ? SpiritSelectScreen.class : SkillScreen.class);
            backToMap(map);
        }
    }
}
