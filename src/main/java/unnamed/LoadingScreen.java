/*
 * Loading screen that tiles a background across the display, draws an icon with a glow and a
 * four-frame fire animation, and reveals a progress bar in steps. paint advances the bar frame and
 * update advances the fire frame, each once per four calls, on separate counters.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Display;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseScreen {
    private Image bgImage;
    private Image barImage;
    private int tileCount;
    private int tileWidth;
    private byte barFrame;
    private byte tick;
    private Image[] fireFrames;
    private Image iconImage;
    private Image glowImage;
    private byte fireIndex;
    private byte timer;

    public LoadingScreen() {
        byte[] sizes = new byte[]{3, 4, 2, 8, 7};

        this.bgImage = ResourceLoader.loadImage("/res/load/lbj");
        this.barImage = ResourceLoader.loadImage("/res/load/dq");
        this.tileWidth = this.bgImage.getWidth();
        // Rounds up so a partial last tile covers the right edge: width 240 with 64-pixel tiles
        // gives 3 remainder 48, so 4 tiles.
        this.tileCount = Display.width / this.tileWidth;

        if (Display.width % this.tileWidth != 0) {
            this.tileCount++;
        }

        this.fireFrames = ResourceLoader.loadFrames("/res/load/fire", 4);
        this.iconImage = ResourceLoader.loadImage("/res/load/R");
        this.glowImage = ResourceLoader.loadImage("/res/load/G");
    }

    public final void paint(Graphics graphics) {
        int i = 0;

        while (i < this.tileCount) {
            graphics.drawImage(this.bgImage, i * this.tileWidth, 0, 0);
            i++;
        }

        System.out.println(new StringBuffer("imgback").append(this.bgImage.getHeight()).toString());
        graphics.setColor(0xFF0000);
        graphics.drawRect(0, 0, Display.width, Display.height);

        int x = Display.width - 20 - this.iconImage.getWidth();
        int y = Display.height - 20 - this.iconImage.getHeight();

        graphics.drawImage(this.glowImage, x - 6, y + 10, 0);
        // Anchor 36 is LEFT|BOTTOM, so the frame's bottom-left corner sits at the given point.
        graphics.drawImage(this.fireFrames[this.fireIndex], x + 19, y + 23 + this.fireFrames[0].getHeight(), 36);
        graphics.drawImage(this.iconImage, x, y, 0);

        // The byte counter wraps from 127 to -128, and 256 is a multiple of 4, so the
        // every-fourth-call step survives the wrap; barFrame cycles 0, 1, 2, 3.
        if (this.tick++ % 4 == 0) {
            if (this.barFrame < 3) {
                this.barFrame++;
            } else {
                this.barFrame = 0;
            }
        }

        // The clip ends at height-20, where the bar's bottom is anchored, and widens from 87 to
        // 117 pixels as barFrame goes from 0 to 3.
        graphics.setClip(10, Display.height - 41, 87 + (this.barFrame * 10), 21);
        graphics.drawImage(this.barImage, 10, Display.height - 20, 36);
    }

    public final void update() {
        if (this.timer++ % 4 == 0) {
            if (this.fireIndex < 3) {
                this.fireIndex += 1;
            } else {
                this.fireIndex = 0;
            }
        }
    }
}
