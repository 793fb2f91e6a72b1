/*
 * Forwards painting and key input to the given MapScreen's menu drawing and menu key handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.BaseScreen;

// 地图菜单：画地图的环形菜单，按键交给它
public final class WorldScreen extends BaseScreen {
    private MapScreen map;

    public WorldScreen(MapScreen map) {
        this.map = map;
    }

    public final void paint(Graphics g) {
        this.map.paintMenu(g);
    }

    public final void handleKey(int key) {
        this.map.onMenuKey(key);
    }
}
