/*
 * Plays the opening of an encounter. The caller fills in the actor and player coordinates,
 * direction and scrollY, then calls start, which builds the sprite there. Each draw then shows one
 * door image, two draws per image, for 18 draws. On the draw that makes doorTick reach 18 it sets
 * MapScreen.encounterState to 3, and from then on it draws the sprite itself. getBottom adds
 * scrollY back so the sprite can be depth-sorted in map coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 遇敌开场：探路者停下的地方打开传送门，敌人走出；之后由地图让它走近主角
public final class Cutscene extends Drawable {
    int actorX;     // 敌人出现处（屏幕坐标）
    int actorY;
    int playerX;
    int playerY;
    byte direction; // 敌人朝向
    short scrollY;  // 开场时的卷动，换回地图坐标以排前后
    private Sprite actor;
    private int doorTick;

    public final void start() {
        this.actor = new Sprite(ResourceLoader.loadImage("/res/game/player/si"), 0);
        this.actor.setX(this.actorX);
        this.actor.setY(this.actorY);
        this.actor.setDirection(this.direction);
        this.doorTick = 0;
    }

    public final Sprite getActor() {
        return this.actor;
    }

    public final int getBottom() {
        // Before start there is no sprite, and it sorts as 0.
        return this.actor == null ? 0 : this.actor.getBottom() + this.scrollY;
    }

    // 传送门 9 帧放完后敌人现身，进入走近阶段
    public final void draw(Graphics g, int drawX, int drawY) {
        if (this.actor == null) {
            return;
        }
        if (this.doorTick < 18) {
            TextRenderer.resetClip(g);
            // (doorTick >> 1) + 1 picks images 1 to 9, each shown for two draws, anchored at
            // bottom centre under the sprite.
            g.drawImage(ResourceLoader.loadImage(new StringBuffer("/res/door/").append((this.doorTick >> 1) + 1).toString()), this.actor.getCenterX(), this.actor.getBottom(), 33);
            if (++this.doorTick == 18) {
                MapScreen.encounterState = 3;
            }
            return;
        }
        this.actor.draw(g, this.actor.getX(), this.actor.getY());
    }
}
