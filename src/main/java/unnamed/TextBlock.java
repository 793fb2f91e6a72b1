/*
 * Wraps text to width w through TextRenderer and keeps the resulting lines in an array, which
 * getLines returns as is.
 */
package unnamed;

import java.util.Vector;

// 文本块 — 按宽度把文字拆成行
public final class TextBlock {

    private String[] lines;

    public TextBlock(String text, int x, int y, int w, int h) {
        Vector wrapped = TextRenderer.wrap(text, w);
        this.lines = new String[wrapped.size()];
        wrapped.copyInto(this.lines);
    }

    public final String[] getLines() {
        return this.lines;
    }
}
