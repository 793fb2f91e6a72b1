/*
 * Loads the image at /res/map/obj/ followed by the numeric id as this sprite's image.
 */
package unnamed;

// 地图摆设(143、167、170、173)
public final class PropSprite extends Drawable {

    public PropSprite(int id) {
        this.setImage(ResourceLoader.loadImage(new StringBuffer("/res/map/obj/").append(id).toString()));
    }
}
