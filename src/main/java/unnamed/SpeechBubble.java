/*
 * Builds the option list shown beside an NPC from its role and id. It paints the list as a filled,
 * outlined box 40 pixels wide with one 16-pixel row per option.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.Display;

// 人物旁的选项框：交谈、信息，服务人员(2)多一项服务，战士(3、4)多一项挑战；20 号另可融合
public final class SpeechBubble {
    private String[] options;

    public SpeechBubble(int role, int npcId) {
        // This is checked before plain role 2, so NPC 20 gets the extra fourth option.
        if (role == 2 && npcId == 20) {
            this.options = new String[] {"交谈", "信息", "服务", "融合"};
        } else if (role == 2) {
            this.options = new String[] {"交谈", "信息", "服务"};
        } else if (role == 3 || role == 4) {
            this.options = new String[] {"交谈", "信息", "挑战"};
        } else {
            this.options = new String[] {"交谈", "信息"};
        }
    }

    // 最后一项的序号
    public final int getLastIndex() {
        return this.options.length - 1;
    }

    // 每项高 16，宽 40，光标画在右侧
    public final void paint(Graphics g, int x, int y) {
        g.setColor(0xF3E3B8);
        // The height is options * 16, done with a shift. The outline is one pixel smaller so it
        // stays inside the fill.
        g.fillRect(x, y, 40, this.options.length << 4);
        g.setColor(0x81280F);
        g.drawRect(x, y, 39, (this.options.length << 4) - 1);
        for (int i = 0; i < this.options.length; i++) {
            // Each label is vertically centred in its 16-pixel row; anchor 20 is TOP|LEFT.
            g.drawString(this.options[i], x + 3, y + (i << 4) + (16 - Display.fontHeight >> 1), 20);
        }
    }
}
