/*
 * A two-frame standing figure loaded from /res/enemy/<id>.
 */
package unnamed;

// 站在地图上的人物(编号 3-8、10-13、15-23、64)：图像横排两帧，轮流显示
public final class EnemySprite extends Drawable {
    private byte tick;

    public EnemySprite(int id) {
        this.setImage(ResourceLoader.loadImage(new StringBuffer("/res/enemy/").append(id).toString()));
        this.width >>= 1;
    }

    public final void advance() {
        // Flips the frame once every 8 calls.
        if (++this.tick >= 8) {
            this.tick = 0;
            this.frame ^= 1;
        }
    }
}
