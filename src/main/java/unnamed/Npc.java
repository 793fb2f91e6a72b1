/*
 * A wandering villager that alternates walking and standing phases of random length, picking a new
 * random direction at each switch. Each frame, think tries the largest step up to getMaxStep and
 * shrinks it until the shifted foot box is free. Free means inside the map, on passable tiles at
 * all four corners, and, when colliding is set, not overlapping any object in obstacles. The
 * obstacle list is cleared at the end of each think, so the caller must refill it before the next
 * frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// 四处走动的村民（编号 120-124）
public final class Npc extends Sprite {
    byte active;        // 1 在地图上
    byte challenger;    // 1 会向主角挑战
    private Vector obstacles = new Vector();  // 挨着的物体(EntityView)
    private boolean colliding;
    private boolean stopped;    // 被主角挡住
    private int moveMode;       // 0 停着 1 走着
    /**
     * Frames left in the current walking or standing phase.
     */
    private int timer;

    public Npc(Image image, int kind) {
        super(image, kind);
    }

    public final Vector getObstacles() {
        return this.obstacles;
    }

    public final void setColliding(boolean colliding) {
        this.colliding = colliding;
    }

    public final int getMoveMode() {
        return this.moveMode;
    }

    public final void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    // 每帧走一步：走一阵、停一阵，每次换个方向，遇到阻挡就停
    public final void think(GameSave data, int[][] grid, Viewport view) {
        if (this.stopped) {
            // A stopped villager keeps its pose, and its obstacle list is not cleared.
            return;
        }
        if (--this.timer <= 0) {
            this.timer = 16 + MathUtil.randomInt(32);
            // Each phase switch toggles between standing and walking.
            this.moveMode = 1 - this.moveMode;
            this.setDirection((byte) MathUtil.randomInt(4));
        }
        int dx = this.getDirection() == 2 ? -1 : this.getDirection() == 3 ? 1 : 0;
        int dy = this.getDirection() == 0 ? -1 : this.getDirection() == 1 ? 1 : 0;
        // Standing gives step 0, so the loop below is skipped and the idle pose is set.
        int s = this.moveMode == 1 ? this.getMaxStep() : 0;
        // Example: with max step 3 and a wall 2 pixels ahead, 3 and 2 fail and the villager moves
        // 1.
        while (s > 0 && !this.free(dx * s, dy * s, grid, view)) {
            s--;
        }
        this.setStep(s);
        if (s > 0) {
            this.moveX(dx * s);
            this.moveY(dy * s);
            this.setState((byte) 1);
            this.stepAnimation();
        } else {
            this.setState((byte) 0);
            this.setFrame(0);
            if (this.moveMode == 1) {
                // A blocked walker ends its phase, so the next frame picks a new direction and
                // starts standing.
                this.timer = 0;
            }
        }
        this.obstacles.removeAllElements();
    }

    // 脚下方块移动 (dx,dy) 后是否在地图内、地块可走、不碰到挨着的物体
    private boolean free(int dx, int dy, int[][] grid, Viewport view) {
        // Bounds are pixel corners x1, y1, x2, y2. Tiles are 16 pixels, so >> 4 gives the grid
        // cell; x 33 is column 2.
        int[] b = this.getBounds();
        int x1 = b[0] + dx;
        int y1 = b[1] + dy;
        int x2 = b[2] + dx;
        int y2 = b[3] + dy;
        // Leaving the map is rejected before the grid lookups, which keeps the indices inside the
        // grid.
        if (x1 < 0 || y1 < 0 || x2 >= view.mapWidth || y2 >= view.mapHeight) {
            return false;
        }
        if (!passable(grid[y1 >> 4][x1 >> 4]) || !passable(grid[y1 >> 4][x2 >> 4]) || !passable(grid[y2 >> 4][x1 >> 4]) || !passable(grid[y2 >> 4][x2 >> 4])) {
            return false;
        }
        if (this.colliding) {
            for (int i = 0; i < this.obstacles.size(); i++) {
                int[] p = ((EntityView) this.obstacles.elementAt(i)).getBounds();
                if (MathUtil.boxesOverlap(p[0], p[1], p[2], p[3], x1, y1, x2, y2)) {
                    return false;
                }
            }
        }
        return true;
    }

    // 与地图相同的通行规则
    private static boolean passable(int tile) {
        int attr = GameSave.getTileAttr(1, tile);
        // A tile whose layer-1 attribute has flag 2 always blocks. Otherwise it is walkable if
        // layer 1 has flag 3 or layer 0 has flag 1.
        return !hasFlag(attr, 2) && (hasFlag(attr, 3) || hasFlag(GameSave.getTileAttr(0, tile), 1));
    }
}
