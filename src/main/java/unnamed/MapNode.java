/*
 * A sprite built from a position, a Texture reference, a name, a value table and five child
 * sprites. The constructor sets it active and fills every child slot.
 */
package unnamed;

// 地图节点 — 带名称、数值表和 5 个子节点的精灵
public final class MapNode extends SpriteBase {

    Texture owner;
    String name;
    SpriteBase children[];
    int[] values;

    // 构造，接受地图层引用、名称、坐标、尺寸等参数
    public MapNode(Texture owner, String name, int x, int y, int width, int height, int rows, int cols, int[] labels) {
        this.owner = owner;

        // x, y and width are narrowed to short; width is stored in layer.
        posX = (short)x; posY = (short)y; this.layer = (short)width;
        originX = (short)4;
        this.name = name;
        ResourceLoader.loadImage(this.name);
        children = new SpriteBase[5];
        values = labels;
        active = true;
        // Every child slot gets its own fresh SpriteBase, so none of the five is null.
        for (int i = 0; i < children.length; i++) {
            children[i] = new SpriteBase();
        }
    }
}
