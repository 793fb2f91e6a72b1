/*
 * Shows a story screen: a tiled strip along the top, one or two banner images, and text lines that
 * scroll upward until the last one passes a cutoff. loadResources must run before paint, because
 * paint uses the tile and banner images. paint moves state to 2 when mode is not 1. update and
 * handleKey act only in state 2, so scrolling and skipping start after the first paint. advance
 * leaves for MapScreen, and in mode 1 it first sets the stage.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 剧情场景 — 开场/结局展示
public final class IntroScreen extends BaseScreen {

    /**
     * The first constructor leaves this at 0 and the second sets it to 2; paint, drawLines, update
     * and advance also branch on 1.
     */
    private byte mode;
    /**
     * 0 before the first paint; 2 once scrolling is live.
     */
    private byte state;

    private String[] lines;

    /**
     * Grows by 2 pixels each update in state 2 and is subtracted from every line's y.
     */
    private short scrollY;
    private GameContext game;

    private Image tileImage;
    private Image bannerA;
    private Image bannerB;

    private int tileCount;
    private int tileWidth;
    private TextBlock textBox;

    // 构造（模式 0）
    public IntroScreen(GameContext context) {
        byte[] sequence = {3, 4, 2, 8, 7};
        textBox = new TextBlock("", Display.width >> 2, (Display.height - (Display.fontHeight + 1)), Display.width >> 1, Display.height - ((Display.fontHeight + 1) << 1));
        lines = textBox.getLines();
        game = context;
        // Only the opening constructor resets shared state and sets GameState.mode and
        // GameSave.levelId.
        ResetManager.reset();
        GameState.mode = 1;
        GameSave.levelId = 30;
    }

    // 构造（模式 2，seed1 与 seed2 未使用）
    public IntroScreen(GameContext context, int seed1, int seed2) {
        byte[] sequence = {3, 4, 2, 8, 7};
        game = context;
        mode = 2;
        textBox = new TextBlock("", Display.width >> 2, (Display.height - (Display.fontHeight + 1)), Display.width >> 1, Display.height - ((Display.fontHeight + 1) << 1));
        lines = textBox.getLines();
    }

    // 加载资源（瓦片图, 分隔图, 背景音乐）
    public final void loadResources() {
        tileImage = ResourceLoader.loadImage("/res/load/lbj");
        tileWidth = tileImage.getWidth();
        // This is a ceiling division: for a width of 240 and tiles 50 wide, 240 / 50 = 4 and the
        // remainder of 40 makes it 5.
        tileCount = Display.width / tileWidth;
        ResourceLoader.loadFrames("/res/load/", 5);

        if (Display.width % tileWidth != 0)
            tileCount++;
        switch (mode) {
            case 0:
                bannerA = ResourceLoader.loadImage("/res/load/xu");
                bannerB = ResourceLoader.loadImage("/res/load/dream");
                bannerA.getWidth();
                break;
            case 2:
                bannerA = ResourceLoader.loadImage("/res/load/ben");
                bannerB = ResourceLoader.loadImage("/res/load/queen");
                bannerA.getWidth();
                break;
        }
        InputState.playMusic("/mid/story.mid", -1);
    }

    // 绘制到画布
    public final void paint(Graphics graphics) {
        for (int col = 0; col < tileCount; col++) {
            graphics.drawImage(tileImage, col * tileWidth, 0, 0);
        }

        // For modes 0 and 2, each paint draws bannerA and moves state through 1 to 2 within the
        // same call.
        if (state >= 0 && mode != 1) {
            state = 1;
            graphics.drawImage(bannerA, Display.width >> 1, Display.height / 3, Graphics.HCENTER | Graphics.TOP);
        }

        if (state == 1 && mode != 1) {
            state = 2;
        }

        if (state == 2) {
            if (mode == 1 || mode == 2) {
                drawLines(graphics);
            } else {
                // bannerB is centred horizontally 3 pixels below bannerA; mode 2 skips it and goes
                // straight to the text.
                graphics.drawImage(bannerB, (Display.width - bannerB.getWidth()) >> 1, Display.height / 3 + bannerA.getHeight() + 3, 0);
                drawLines(graphics);
            }
        }

    }

    private void drawLines(Graphics graphics) {
        TextRenderer.drawOutlined(graphics,
                "跳过",
                (Display.width) - 2,
                Display.height - (Display.fontHeight) - 2,
                Graphics.TOP | Graphics.RIGHT,
                0, 0xffffff);

        int lineCount = lines.length;
        for (int index = 0; index < lineCount; index++) {
            int scrollOffset = Display.height - (Display.fontHeight + 1) + (Display.fontHeight + (Display.fontHeight >> 1)) * index - scrollY;
            // Lines still below the bottom text row are not drawn yet.
            if (scrollOffset > Display.height - (Display.fontHeight + 1)) {
                continue;
            }

            if (mode == 1) {
                if (scrollOffset < Display.fontHeight + 1) {
                    // A line that scrolls above the cutoff is set to null and is not drawn again;
                    // in modes other than 1 the cutoff is 2/3 of the height minus 10, which keeps
                    // text below the banners.
                    lines[index] = null;
                    continue;
                }
            } else if (scrollOffset < (Display.height / 3 << 1) - 10) {
                lines[index] = null;
                continue;
            }


            if (lines[index] == null || lines[index].equals("")) {
                continue;
            } else {
                graphics.drawString(lines[index], Display.width >> 1, scrollOffset, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    // 帧更新
    public final void update() {
        switch (state) {
            case 2:
                int displayLine = 0;
                if (mode == 1) {
                    displayLine = 5;
                } else {
                    displayLine = (Display.height / 3) << 1;
                }

                // Uses the same formula as drawLines for the last line; advance runs once that
                // line rises above 5 pixels in mode 1, or above 2/3 of the height otherwise.
                int lastScrollY = Display.height - (Display.fontHeight + 1) + (Display.fontHeight + (Display.fontHeight >> 1)) * (lines.length - 1) - scrollY;
                if (lastScrollY < displayLine) {
                    advance();
                }
                scrollY += 2;

                break;
        }
    }

    // 按键(键值)
    public final void handleKey(int keyCode) {
        if (state != 2) {
            return;
        }
        switch (keyCode) {
            // Key 8192 skips the rest of the scroll.
            case 8192:
                advance();
                return;
        }
    }

    private void advance() {
        // Without a context a fresh MapScreen is built; in mode 1 the stage is set to 1 and
        // lastScriptTypes[1] is set to 2 before switching.
        if (game == null) {
            Director.setScreen(new MapScreen());
            return;
        } else {
            if (mode == 1) {
                GameState.stage = 1;
                game.getSpiritBox().lastScriptTypes[GameState.stage] = 2;
                Director.setScreen(new MapScreen(game));
            } else {
                Director.setScreen(new MapScreen(game));
            }
        }
    }
}
