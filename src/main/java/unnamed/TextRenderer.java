/*
 * Draws text for screens in three ways: numbers cut from a horizontal glyph strip, outlined
 * strings, and wrapped, paged text with an optional typing effect and inline $RRGGBB colour codes.
 * drawWrapped keeps its layout in static fields and rebuilds it through wrap only when the text
 * reference, the width or laidOut changes. Callers change page and read complete and pageCount
 * between frames. Clearing laidOut forces a fresh layout that starts again at page 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.Display;

// 文字绘制 — 数字图、分页换行文字（打字效果，$RRGGBB 换色）、描边文字
public final class TextRenderer {

    // 数字图中字形的顺序
    private static final String GLYPHS = "0123456789/-+";

    // 当前页与总页数
    public static int page;
    public static int pageCount;
    // 排版是否有效（false 时重新排版）
    public static boolean laidOut;
    // 当前页已全部显示
    public static boolean complete;
    // 打字效果
    public static boolean animate;
    // 当前页已显示的字数
    public static int scroll;

    private static String text;
    private static int layoutWidth;
    private static Vector lines;
    private static int linesPerPage = 1;
    /**
     * -1 matches no page, so the first call after a relayout resets scroll and complete.
     */
    private static int shownPage = -1;

    // 复位裁剪区为全屏
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
    }

    // 用数字图绘制字符串(图, x, y, 字宽, 字高, 模式 2 左对齐 / 4 右对齐, 字符串)
    public static void drawNumber(Graphics g, Image sheet, int x, int y, int cw, int ch, int mode, String s) {
        if (sheet == null || s == null) {
            return;
        }
        // Mode 4 puts the string's right edge at x: "12" with cw 8 at x 100 starts at 84. Every
        // other mode is drawn left-aligned.
        int left = mode == 4 ? x - s.length() * cw : x;
        for (int i = 0; i < s.length(); i++) {
            // A character missing from GLYPHS draws nothing but still takes a cell, because the
            // cell position uses i.
            int glyph = GLYPHS.indexOf(s.charAt(i));
            if (glyph < 0) {
                continue;
            }
            int gx = left + i * cw;
            // The clip exposes one cell, and the strip is shifted left by glyph*cw so only that
            // glyph shows: '2' in a cell at 92 draws the strip at 76.
            g.setClip(gx, y, cw, ch);
            g.drawImage(sheet, gx - glyph * cw, y, Graphics.TOP | Graphics.LEFT);
        }
        // Drops the last glyph's clip so later drawing is not cut to one cell.
        resetClip(g);
    }

    // 描边文字
    public static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int outline, int fill) {
        // The outline colour is drawn one pixel left, right, up and down, then the fill goes on
        // top, which gives a one-pixel border.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    // 在 w×h 区域内换行分页绘制 s 的当前页
    public static void drawWrapped(Graphics g, int x, int y, int w, int h, String s, int color) {
        if (s == null) {
            return;
        }
        int pitch = Display.fontHeight + 1;
        // Text is compared by reference, not by content, so an equal but new String is laid out
        // again. A change of h alone keeps the old lines per page.
        if (!laidOut || s != text || w != layoutWidth) {
            text = s;
            layoutWidth = w;
            laidOut = true;
            lines = wrap(s, w);
            // Pitch is the font height plus one. For example, h 40 with a 12-pixel font gives 3
            // lines per page, and 7 lines then make (7+2)/3 = 3 pages. Empty text gives no lines
            // but still 1 page.
            linesPerPage = h / pitch > 0 ? h / pitch : 1;
            pageCount = (lines.size() + linesPerPage - 1) / linesPerPage;
            if (pageCount < 1) {
                pageCount = 1;
            }
            page = 0;
            shownPage = -1;
        }
        if (page != shownPage) {
            shownPage = page;
            scroll = 0;
            // Without animate the page is drawn whole at once. With it, scroll starts again from
            // 0.
            complete = !animate;
        }
        if (!complete) {
            // Each call shows two more characters. Colour codes do not count toward this.
            scroll += 2;
        }
        int shown = 0;
        int first = page * linesPerPage;
        Font font = g.getFont();
        for (int i = first; i < first + linesPerPage && i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int cx = x;
            int c = color;
            for (int k = 0; k < line.length(); k++) {
                char ch = line.charAt(k);
                // A '$' followed by six hex digits switches the colour and is skipped. Any other
                // '$' is drawn as a letter.
                if (ch == '$' && k + 7 <= line.length() && isHex(line.substring(k + 1, k + 7))) {
                    c = Integer.parseInt(line.substring(k + 1, k + 7), 16);
                    k += 6;
                    continue;
                }
                if (!complete && shown >= scroll) {
                    // Returning here leaves complete false, so the next call keeps typing.
                    return;
                }
                g.setColor(c);
                g.drawChar(ch, cx, y + (i - first) * pitch, Graphics.TOP | Graphics.LEFT);
                cx += font.charWidth(ch);
                shown++;
            }
        }
        // Reached once every character of the page is drawn. A page past the last line draws
        // nothing and also ends here.
        complete = true;
    }

    // 按宽度 w 把 s 拆成行（\n 换行，颜色码不占宽度）
    static Vector wrap(String s, int w) {
        Vector result = new Vector();
        Font font = Font.getDefaultFont();
        StringBuffer line = new StringBuffer();
        int width = 0;
        // 当前颜色码，自动换行时带到下一行
        String colour = "";
        for (int k = 0; k < s.length(); k++) {
            char ch = s.charAt(k);
            if (ch == '$' && k + 7 <= s.length() && isHex(s.substring(k + 1, k + 7))) {
                colour = s.substring(k, k + 7);
                line.append(colour);
                k += 6;
                continue;
            }
            // An explicit newline ends the line even when it is empty, and it drops the colour.
            // The next line then starts in the caller's colour, because drawWrapped resets to that
            // colour on each line.
            if (ch == '\n') {
                result.addElement(line.toString());
                line = new StringBuffer();
                width = 0;
                colour = "";
                continue;
            }
            int cw = font.charWidth(ch);
            // The line breaks only when it already holds something, so a character wider than w
            // sits alone on its own line.
            if (width + cw > w && width > 0) {
                result.addElement(line.toString());
                // The new line starts with the current colour code, so the colour carries over an
                // automatic break.
                line = new StringBuffer(colour);
                width = 0;
            }
            line.append(ch);
            width += cw;
        }
        // A trailing newline adds no empty line. A line holding only a colour code is still kept.
        if (line.length() > 0) {
            result.addElement(line.toString());
        }
        return result;
    }

    private static boolean isHex(String s) {
        for (int i = 0; i < s.length(); i++) {
            if ("0123456789abcdefABCDEF".indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }
}
