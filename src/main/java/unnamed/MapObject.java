/*
 * A single-frame map object loaded from /res/map/obj/<id>, using the whole image width.
 */
package unnamed;

// 地图物件：遗骸、冰雕、龙骨等，以及 1 号关卡的摆设(80-90)
public final class MapObject extends Drawable {

    public MapObject(int id) {
        this.setImage(ResourceLoader.loadImage(new StringBuffer("/res/map/obj/").append(id).toString()));
    }
}
