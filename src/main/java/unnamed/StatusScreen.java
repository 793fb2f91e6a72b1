/*
 * A dialog over BattleHud that shows the player's name, the type name of the newest active spirit,
 * and that spirit's intro text as wrapped pages. Up and down keys change TextRenderer.page, and
 * drawExtras draws a scroll bar when there is more than one page. Key 8192 closes the header, and
 * update then releases resources once the header has fully shrunk.
 */
package unnamed;

import engineModule.Director;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;

// 状态界面 — 显示名称及最新条目的标题和说明文字
public final class StatusScreen extends BattleHud {

    private GameContext game;

    /**
     * Index 0 is the icon for the name row and index 1 is the icon for the spirit-type row.
     */
    private String fontPaths[] = {"/res/bfont/0", "/res/bfont/32"};
    // 构造，接受游戏宿主
    public StatusScreen(GameContext host) {
        game = host;

        visibleRows = 5;
        // The panel is 7 rows tall and is centred vertically; the list starts one row below its
        // top.
        panelHeight = 7 * (lineHeight + 2);
        textX = marginLeft + 10;
        listTop = ((viewHeight - panelHeight) >> 1) + (lineHeight + 2);
        lastSlot = 5;
        slotPaths = (new String[] {"/res/rfont/7"});
        panelWidth = viewWidth - marginLeft * 3;
        header = new PopupPanel(ResourceLoader.getImage(iconPaths[0]), ResourceLoader.getImage(iconPaths[1]), marginLeft, panelWidth);

        panelTop = ((viewHeight - panelHeight) >> 1);
        TextRenderer.laidOut = false;
    }

    // 加载资源（字体图片）
    public final void loadResources() {
        ResourceLoader.loadImage("/res/rfont/0");
        ResourceLoader.loadImages(slotPaths);
        ResourceLoader.loadImages(fontPaths);
    }

    // 绘制槽位图标
    final void drawSlots(Graphics graphics) {
        // The slot icon sits 18 pixels below the panel's bottom edge and 50 pixels in from the
        // right edge.
        int slotY = ((viewHeight + panelHeight) >> 1) + 18;
        int slotX = Display.width - 50;
        graphics.drawImage(ResourceLoader.getImage(iconPaths[2]), slotX, slotY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(ResourceLoader.getImage(slotPaths[0]), slotX + iconOffsetX, slotY - iconOffsetY, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawExtras(Graphics graphics) {
        graphics.setColor(0x81280F);

        for (int row = 0; row < 2; row++) {
            switch (row) {
                case 0: drawLabeledIcon(graphics, ResourceLoader.getImage(fontPaths[0]), game.getName(), textX, listTop + row * (lineHeight + 3), 0, 0); break;
                // The newest spirit is at index size − 1, so an empty active list would pass −1.
                default: drawLabeledIcon(graphics, ResourceLoader.getImage(fontPaths[1]), game.getSpiritBox().getSpirit(game.getSpiritBox().getActiveSpirits().size() - 1).getTypeName(), textX, listTop + row * (lineHeight + 3), 0, 0); break;
            }
        }

        // The wrapped intro starts below the two label rows, which are spaced lineHeight + 3
        // apart.
        TextRenderer.drawWrapped(graphics, textX, listTop + 2 * (lineHeight + 3), panelWidth - 20, panelHeight - 32 - 2 * (lineHeight + 3), game.getSpiritBox().getSpirit(game.getSpiritBox().getActiveSpirits().size() - 1).getIntro(), 0x81280F);

        if (TextRenderer.pageCount > 1) {
            // The thumb moves linearly with the page; with a 100-pixel track, page 1 of 3 puts it
            // 100 × 1 / 2 = 50 pixels down.
            drawScrollBar(graphics, marginLeft + panelWidth, listTop + 2 * (lineHeight + 3), panelHeight - 40 - 2 * (lineHeight + 3), (listTop + 2 * (lineHeight + 3) + (panelHeight - 40 - 2 * (lineHeight + 3)) * TextRenderer.page / (TextRenderer.pageCount - 1)));
        }

    }

    final void drawScrollBar(Graphics graphics, int anchorX, int scrollStartY, int scrollHeight, int thumbY) {
        graphics.setColor(0x81280F);
        graphics.fillRect(anchorX - 18, scrollStartY, 3, scrollHeight);
        graphics.drawImage(ResourceLoader.getImage(iconPaths[5]), anchorX - 24, thumbY - 6, 0);
    }

    // 帧更新
    public final void update() {
        switch (state) {
            case 0:
                // Cleanup waits until the header is closed and its extent is no longer positive,
                // so the closing animation finishes first.
                if (!header.open && header.extent <= 0) {
                    Director.showDialog(null);
                    ResourceLoader.releaseAll();
                    this.game = null;
                    MapScreen.drawMode = 0;
                }
                return;
        }
    }

    // 按键(键值)
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // This only starts closing; update does the cleanup.
            case 8192:
                header.open = false;
                return;
            case 2:
            case 116:
            case 65536:
                // The page stays at 0 or above; keys 98, 128 and 131072 page forward, stopping at
                // pageCount − 1.
                if (TextRenderer.page > 0) {
                    TextRenderer.page--;
                }
                return;
            case 98:
            case 128:
            case 131072:
                if (TextRenderer.page < TextRenderer.pageCount - 1) {
                    TextRenderer.page++;
                }
                return;
        }
    }
}
