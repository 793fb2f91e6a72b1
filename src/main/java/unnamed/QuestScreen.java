/*
 * Shows the quest hint for the chapter the player is in, inside a BattleHud panel. The constructor
 * picks the chapter from SpiritBox progress and takes that chapter's hint. It strips a leading
 * marker, falls back to emptyLabel when the hint is empty, then sizes the panel. drawExtras wraps
 * the text using TextRenderer's shared page state, and handleKey pages or starts closing. update
 * pops the panel once the header has fully shrunk.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.Director;

// 任务界面 — 显示本章的任务提示
public final class QuestScreen extends BattleHud {

    private String note;

    public QuestScreen(GameContext context) {
        SpiritBox box = context.getSpiritBox();
        // 最近开始的一章：进度已离开本章起点（章<<8）的最后一章
        int stage = 5;
        // Shift binds looser than addition, so the test is progress <= (stage + 1) << 8, and a
        // chapter still at or before its own start is skipped. E.g. storyProgress[3] = 0x405 is
        // above 0x400, so the loop stops at 3. If no chapter has moved on, stage ends at 0.
        while (stage > 0 && box.storyProgress[stage] <= stage + 1 << 8) {
            stage--;
        }
        // Chapters 1 and 2 share one hint, and any stage above 4 uses the fifth hint.
        switch (stage) {
            case 0:
                this.note = box.noteStage0;
                break;
            case 1:
            case 2:
                this.note = box.noteStage1;
                break;
            case 3:
                this.note = box.noteStage3;
                break;
            case 4:
                this.note = box.noteStage4;
                break;
            default:
                this.note = box.noteStage5;
                break;
        }
        // 对话中记下的提示前面带 "Y"
        if (this.note.startsWith("Y")) {
            this.note = this.note.substring(1);
        }
        // An empty hint shows the inherited emptyLabel instead of a blank panel.
        if (this.note.length() == 0) {
            this.note = this.emptyLabel;
        }
        // The panel is seven rows tall, and the text starts one row below the top of the
        // vertically centred panel.
        this.panelHeight = 7 * (this.lineHeight + 2);
        this.textX = this.marginLeft + 10;
        this.listTop = (this.viewHeight - this.panelHeight >> 1) + (this.lineHeight + 2);
        this.slotPaths = new String[]{"/res/rfont/7"};
        this.header = new PopupPanel(ResourceLoader.getImage(this.iconPaths[0]), ResourceLoader.getImage(this.iconPaths[1]), this.marginLeft, this.panelWidth);
        // Marks TextRenderer's shared layout as not yet laid out for this new note.
        TextRenderer.laidOut = false;
    }

    public final void loadResources() {
        ResourceLoader.loadImages(this.slotPaths);
    }

    final void drawExtras(Graphics g) {
        TextRenderer.drawWrapped(g, this.textX, this.listTop, this.panelWidth - 20, this.panelHeight - 32, this.note, 0x81280F);
        // The scroll thumb moves over panelHeight - 40 pixels in proportion to page / (pageCount -
        // 1). The guard keeps that divisor above zero.
        if (TextRenderer.pageCount > 1) {
            this.drawScrollBar(g, this.marginLeft + this.panelWidth, this.header.y, this.panelHeight, this.header.y + (this.panelHeight - 40) * TextRenderer.page / (TextRenderer.pageCount - 1));
        }
    }

    public final void update() {
        // This runs only after closing was requested and the header's extent has shrunk to zero.
        // It removes this panel, frees the loaded images and resets the map's draw mode.
        if (!this.header.open && this.header.extent <= 0) {
            Director.pushPanel(null);
            ResourceLoader.releaseAll();
            MapScreen.drawMode = 0;
        }
    }

    // 上下翻页，确定或返回关闭
    public final void handleKey(int key) {
        // Each action accepts several key codes. Paging is clamped to 0..pageCount - 1. Confirm
        // and back only set open to false, and update tears the panel down once it has shrunk.
        switch (key) {
            case 2:
            case 116:
            case 65536:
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
            case 16:
            case 103:
            case 4096:
            case 32768:
            case 8192:
                this.header.open = false;
                return;
        }
    }
}
