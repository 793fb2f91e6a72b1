/*
 * Derives map and screen sizes in 16-pixel tiles from a tile grid. It also computes a scroll
 * position that keeps a point near the screen center without leaving the map.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.Display;

// 摄像机：跟随主角卷动，小地图居中，并记着地块动画的帧
public final class Viewport {
    int scrollX;
    int scrollY;
    int mapCols;
    int mapRows;
    int mapWidth;
    int mapHeight;
    int viewCols;
    int viewRows;
    int screenWidth;
    int screenHeight;
    int offsetX;    // 小地图(关卡 28 以上)居中的平移
    int offsetY;
    int waterFrame; // 水面动画
    int waterTimer;
    int animFrame;  // 其余动画地块
    int animTimer;

    public Viewport(Image tileset, int[][] grid) {
        this.mapRows = grid.length;
        // The grid needs at least one row; the column count is taken from row 0.
        this.mapCols = grid[0].length;
        this.mapWidth = this.mapCols << 4;
        this.mapHeight = this.mapRows << 4;
        this.screenWidth = Display.width;
        this.screenHeight = Display.height;
        this.viewCols = this.screenWidth >> 4;
        this.viewRows = this.screenHeight >> 4;
        // Above level 28 the map is centered: each offset is half the spare space, and negative
        // when the map is larger.
        if (GameSave.levelId > 28) {
            this.offsetX = this.screenWidth - this.mapWidth >> 1;
            this.offsetY = this.screenHeight - this.mapHeight >> 1;
        }
    }

    // 以主角为中心，不超出地图
    public final void follow(int x, int y) {
        // Targets 16 pixels right of x; for example, screen 240, map 480, x 300 gives 300+16-120 =
        // 196, which lies within 0..240.
        this.scrollX = clamp(x + 16 - (this.screenWidth >> 1), this.mapWidth - this.screenWidth);
        this.scrollY = clamp(y + 16 - (this.screenHeight >> 1), this.mapHeight - this.screenHeight);
    }

    /**
     * The upper bound is applied first, so a map narrower than the screen (negative max) yields 0.
     */
    private static int clamp(int v, int max) {
        if (v > max) {
            v = max;
        }
        return v < 0 ? 0 : v;
    }

    // 前景层已随地块画出，物体之上不再叠画
    public final void paintOverlay(Graphics g) {
    }
}
