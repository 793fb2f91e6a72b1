/*
 * A walking character drawn from a strip of 12 equal frames, three for each facing. Collision is
 * tracked with a square at its feet. Callers set the position, facing, walking state, step length
 * and frame. stepAnimation cycles frames 0 to 2, and draw clips to one frame and shifts the strip
 * so frame direction * 3 + frame shows. Three foot boxes are offered: x, y, w, h for tile
 * blocking; x1, y1, x2, y2 corners for object collision; and that square widened by two max steps
 * for nearness checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 行走的人物：主角、莉莉丝、遇敌时的探路者；图像横排 12 帧，上、下、左、右各 3 帧
public class Sprite extends Drawable {
    boolean visible = true;
    boolean showHelper;     // 莉莉丝跟在身边
    boolean triggered;      // 剧情对话结束，地图重新检查事件
    boolean active;
    boolean done;
    int kind;
    private byte direction; // 0 上 1 下 2 左 3 右
    private byte state;     // 0 站立 1 行走
    private int step;       // 本次能走的像素
    private int maxStep = 4;
    private byte tick;
    private int[] hitBox = new int[4];

    public Sprite(Image image, int kind) {
        this.setImage(image);
        // The width becomes one twelfth of its value after setImage, i.e. a single frame.
        this.width /= 12;
        this.kind = kind;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void moveX(int dx) {
        this.x += dx;
    }

    public final void moveY(int dy) {
        this.y += dy;
    }

    public final int getRight() {
        return this.x + this.width;
    }

    // 脚下 16×16 的方块
    public final int getFootX() {
        // Centres the foot square under the sprite: a 24-pixel frame at x 100 gives foot x 104.
        return this.x + (this.width >> 1) - 8;
    }

    public final int getFootY() {
        // The foot square is the bottom 16 pixels of the frame.
        return this.y + this.height - 16;
    }

    public final byte getDirection() {
        return this.direction;
    }

    public final void setDirection(byte direction) {
        this.direction = direction;
    }

    public final byte getState() {
        return this.state;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    // 走路动画
    public final void stepAnimation() {
        // The frame advances on every third call and cycles 0, 1, 2.
        if (++this.tick >= 3) {
            this.tick = 0;
            if (++this.frame > 2) {
                this.frame = 0;
            }
        }
    }

    public final int getStep() {
        return this.step;
    }

    public final void setStep(int step) {
        this.step = step;
    }

    public final int getMaxStep() {
        return this.maxStep;
    }

    public final void setMaxStep(int maxStep) {
        this.maxStep = maxStep;
    }

    // 脚下方块{x,y,w,h}，用于地块阻挡
    public final int[] updateHitBox() {
        this.hitBox[0] = this.getFootX();
        this.hitBox[1] = this.getFootY();
        // The same array is reused, so each call overwrites the previous result.
        this.hitBox[2] = 15;
        this.hitBox[3] = 15;
        return this.hitBox;
    }

    // 脚下方块{x1,y1,x2,y2}，用于与物体碰撞
    public final int[] getBounds() {
        // Returns a fresh array each call, with inclusive corners 15 apart.
        return new int[] {this.getFootX(), this.getFootY(), this.getFootX() + 15, this.getFootY() + 15};
    }

    // 脚下方块向四周放宽两步，用于判断是否挨近物体
    public final int[] getRect() {
        int[] r = this.getBounds();
        // The margin is twice maxStep, 8 pixels with the default step of 4.
        int margin = this.maxStep << 1;
        r[0] -= margin;
        r[1] -= margin;
        r[2] += margin;
        r[3] += margin;
        return r;
    }

    // 撞到拐角地块时的滑动方向：0 向左/上，1 向右/下，-1 停下
    // 拐角码低四位为实心的四分之一块：左上 1、右上 2、左下 4、右下 8
    public final int slideDirection(int corner) {
        int leftOrTop;
        int rightOrBottom;
        // For each facing, picks the two quarter bits the sprite meets first. Moving up meets the
        // bottom quarters 4 and 8; moving left meets the right quarters 2 and 8.
        switch (this.direction) {
        case 0:
            leftOrTop = 4;
            rightOrBottom = 8;
            break;
        case 1:
            leftOrTop = 1;
            rightOrBottom = 2;
            break;
        case 2:
            leftOrTop = 2;
            rightOrBottom = 8;
            break;
        default:
            leftOrTop = 1;
            rightOrBottom = 4;
            break;
        }
        // With only one of the two quarters solid, the sprite slides toward the open side. E.g.
        // walking up into corner 4, bottom-left solid, returns 1 and slides right. Both or neither
        // solid returns -1.
        if ((corner & leftOrTop) != 0 && (corner & rightOrBottom) == 0) {
            return 1;
        }
        if ((corner & rightOrBottom) != 0 && (corner & leftOrTop) == 0) {
            return 0;
        }
        return -1;
    }

    // 地块属性的第 flag 位
    public static boolean hasFlag(int attr, int flag) {
        // flag is a bit index, so hasFlag(attr, 3) tests the bit with value 8.
        return (attr & 1 << flag) != 0;
    }

    public final void draw(Graphics g, int drawX, int drawY) {
        if (!this.visible) {
            return;
        }
        // The clip shows one frame, and the strip is shifted left by frame index times width. E.g.
        // facing left (2) on frame 1 shows column 7; anchor 20 is TOP|LEFT.
        g.setClip(drawX, drawY, this.width, this.height);
        g.drawImage(this.image, drawX - (this.direction * 3 + this.frame) * this.width, drawY, 20);
    }
}
