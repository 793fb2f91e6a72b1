/*
 * Title and main menu screen. It starts in state 0 with a blinking press-start image, and the
 * first key of any code opens the seven-entry menu. Keys are then ignored until paint's first menu
 * frame sets ready, after which keys move the selection or act on it. Confirming entry 0 prepares
 * a new game in the GameContext, applies any carried-over spirits and hero data from GameState,
 * and hands off to IntroScreen.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen {
    private GameContext game;
    private Image backgroundImage;
    private Image pressStartImage;
    private Image arrowImage;
    private Image panelImage;
    private byte panelWidth;
    private byte lineHeight;
    private boolean blink;
    private byte tick;
    private byte state;
    private byte selectedIndex;
    private byte phase;
    private String[] menuItems;
    private String[] imagePaths;
    private boolean ready;

    public MainMenuScreen() {
        this.panelWidth = 67;
        this.lineHeight = 18;
        this.menuItems = new String[]{"开始游戏", "继续游戏", "游戏设置", "游戏帮助", "游戏关于", "更多游戏", "游戏退出"};
        this.imagePaths = new String[]{"/res/part/9G", "/res/part/9GT"};

        String[] fontPaths = {"/res/rfont/44", "/res/rfont/45"};
        String[] partPaths = {"/res/part/yf", "/res/part/bf", "/res/part/m"};

        byte[] offsets = {10, 5, 0, -5, -10, -15, -20};

        // The GameContext is created once here and reused by the new-game and continue entries.
        this.game = new GameContext(0);
        InputState.playMusic("/mid/caoyuan.mid", -1);
    }

    public final void loadResources() {
        // backgroundImage doubles as the loaded flag, so repeated calls load the cover images only
        // once.
        if (this.backgroundImage == null) {
            this.backgroundImage = ResourceLoader.loadImage("/res/cover/1");
            this.pressStartImage = ResourceLoader.loadImage("/res/cover/4");
            this.arrowImage = ResourceLoader.loadImage("/res/cover/3");
            this.panelImage = ResourceLoader.loadImage("/res/cover/2");
            ResourceLoader.loadImages(this.imagePaths);
        }
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 0);

        switch (this.state) {
            case 0:
                this.tick++;
                // blink flips every fifth paint; while it is true the prompt is drawn and paint
                // returns, so the prompt flashes on and off.
                if (this.tick % 5 == 0) {
                    this.blink = !this.blink;
                }
                if (this.blink) {
                    graphics.drawImage(this.pressStartImage, Display.width >> 1, Display.height - 50, 17);
                    return;
                }
                break;
            case 1:
                // The menu is drawn starting with the frame after it is opened.
                if (!this.ready) {
                    this.ready = true;
                    return;
                }
                // The panel sits seven lineHeight rows above a 20-pixel bottom margin: with height
                // 320 its top is 320-126-20=174.
                graphics.drawImage(this.panelImage, 22, Display.height - this.lineHeight * this.menuItems.length - 20, 20);
                // The arrows on both sides drop one lineHeight per index, so index 2 gives y
                // 174+36=210; the right arrow's x is panelWidth+24=91.
                graphics.drawImage(this.arrowImage, 4, Display.height - this.lineHeight * this.menuItems.length - 20 + this.lineHeight * this.selectedIndex, 20);
                graphics.drawImage(this.arrowImage, this.panelWidth + 24, Display.height - this.lineHeight * this.menuItems.length - 20 + this.lineHeight * this.selectedIndex, 20);
        }
    }

    public final void update() {
    }

    public final void handleKey(int keyCode) {
        switch (this.phase) {
            case 0:
                // state drives paint and phase drives input; until the next paint sets ready, case
                // 1 drops every key.
                this.state = 1;
                this.phase = 1;
                break;
            case 1:
                if (!this.ready) {
                    return;
                }
                switch (keyCode) {
                    // These codes move the selection up, clamped at 0.
                    case 2:
                    case 116:
                    case 65536:
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                            return;
                        }
                        return;
                    // These codes confirm the highlighted entry; the index follows menuItems
                    // order.
                    case 16:
                    case 103:
                    case 4096:
                    case 32768:
                        switch (this.selectedIndex) {
                            case 0:
                                // The name is set to a placeholder before GameStartScene is
                                // constructed and replaced right after it, so any name read during
                                // that construction is the placeholder.
                                this.game.setName("???");
                                GameState.sessionStart = System.currentTimeMillis();
                                new GameStartScene();
                                this.game.setName("狄金斯");
                                GameState.mode = 5;
                                EventTable.reset();
                                FlagRegistry.clearFlags();
                                FlagRegistry.resetFlags();
                                GameState.stage = 0;
                                ResetManager.reset();
                                // Each storyProgress slot i gets (i+1)*256, except slot 0, which
                                // is one higher at 257.
                                this.game.getSpiritBox().storyProgress[0] = 257;
                                this.game.getSpiritBox().storyProgress[1] = 512;
                                this.game.getSpiritBox().storyProgress[2] = 768;
                                this.game.getSpiritBox().storyProgress[3] = 1024;
                                this.game.getSpiritBox().storyProgress[4] = 1280;
                                this.game.getSpiritBox().storyProgress[5] = 1536;
                                this.game.getSpiritBox().tipFlags = 0;
                                this.game.getSpiritBox().enemyList = null;
                                this.game.getSpiritBox().gateLevel = 0;
                                this.game.getSpiritBox().mentorMask = 0;
                                // Only the stage-0 note gets starting text; the notes for stages
                                // 1, 3, 4 and 5 are blanked.
                                this.game.getSpiritBox().noteStage0 = "到房间外看看！";
                                this.game.getSpiritBox().noteStage1 = "";
                                this.game.getSpiritBox().noteStage3 = "";
                                this.game.getSpiritBox().noteStage4 = "";
                                this.game.getSpiritBox().noteStage5 = "";
                                // Carried-over spirits are appended to the active list once, then
                                // the shared vector is emptied and nulled, so a later new game
                                // starts without them.
                                if (GameState.inheritedSpirits != null && GameState.inheritedSpirits.size() > 0) {
                                    for (int index = 0; index < GameState.inheritedSpirits.size(); index++) {
                                        this.game.getSpiritBox().getActiveSpirits().addElement(GameState.inheritedSpirits.elementAt(index));
                                    }
                                    GameState.inheritedSpirits.removeAllElements();
                                    GameState.inheritedSpirits = null;
                                }
                                // inheritedHero holds the name at element 0 and an int array of at
                                // least 11 values at element 1: chapter, map id, six stats, gold,
                                // x and tip flags. Each stat is cast to short, so values outside
                                // -32768..32767 wrap.
                                if (GameState.inheritedHero != null && GameState.inheritedHero.size() > 0) {
                                    this.game.setName((String) GameState.inheritedHero.elementAt(0));
                                    int[] stats = (int[]) GameState.inheritedHero.elementAt(1);
                                    this.game.setChapter(stats[0]);
                                    this.game.setMapId(stats[1]);
                                    this.game.hp = (short) stats[2];
                                    this.game.mp = (short) stats[3];
                                    this.game.atk = (short) stats[4];
                                    this.game.def = (short) stats[5];
                                    this.game.spd = (short) stats[6];
                                    this.game.luck = (short) stats[7];
                                    this.game.gold = (short) stats[8];
                                    this.game.x = (short) stats[9];
                                    this.game.setTipFlags(stats[10]);
                                    GameState.inheritedHero.removeAllElements();
                                    GameState.inheritedHero = null;
                                }
                                // IntroScreen replaces the menu after all inherited data has been
                                // applied to the same game object.
                                Director.setScreen(new IntroScreen(this.game));
                                return;
                            case 1:
                                // Entries 1, 3, 4 and 5 take a full-display snapshot and are
                                // pushed as panels, while entries 2 and 6 replace the screen
                                // outright.
                                Director.snapshot(Display.width, Display.height);
                                Director.pushPanel(new SaveLoadScreen(this.game, 0));
                                return;
                            case 2:
                                // Entries 2 and 6 both open SelectScene and differ only by the
                                // argument 0 or 1.
                                Director.setScreen(new SelectScene(0));
                                return;
                            case 3:
                                Director.snapshot(Display.width, Display.height);
                                // Entries 3 and 4 reuse HelpScreen2 with arguments 1 and 6 and a
                                // null BaseScreen; entry 5 passes a message string instead.
                                Director.pushPanel(new HelpScreen2(1, (BaseScreen) null));
                                return;
                            case 4:
                                Director.snapshot(Display.width, Display.height);
                                Director.pushPanel(new HelpScreen2(6, (BaseScreen) null));
                                return;
                            case 5:
                                Director.snapshot(Display.width, Display.height);
                                Director.pushPanel(new HelpScreen2(0, "更多精彩游戏，敬请期待！"));
                                return;
                            case 6:
                                Director.setScreen(new SelectScene(1));
                                return;
                        }
                        return;
                    // These codes move the selection down, clamped at 6, the last of the seven
                    // menuItems.
                    case 98:
                    case 128:
                    case 131072:
                        this.selectedIndex++;
                        if (this.selectedIndex > 6) {
                            this.selectedIndex = 6;
                            return;
                        }
                        return;
                }
        }
    }
}
