/*
 * Holds a named group sprite's position, size, layer, origin and index list, loads the image under
 * its name, and creates four blank SpriteBase parts marked active.
 */
package unnamed;

public final class GroupSprite extends SpriteBase {
	Texture texture;
	int width;
	int height;
    SpriteBase[] parts;
    int[] indices;
    String name;

    public GroupSprite(Texture texture, String name, int x, int y, int layer, int w, int h, int originX, int[] indices) {
    	this.texture = texture;
   		// Coordinates, layer and origin are narrowed to short, so values outside the short range
   		// wrap.
   		this.posX = (short)x;
        this.posY = (short)y;
        this.width = w;
        this.height = h;
        this.layer = (short)layer;
        this.originX = (short)originX;
        this.name = name;
        ResourceLoader.loadImage(this.name);
        this.parts = new SpriteBase[4];
        this.indices = indices;
        this.active = true;
   

	   for(int i = 0; i < this.parts.length; ++i) {
	      this.parts[i] = new SpriteBase();
	   }

    this.active = true;
   }
}
