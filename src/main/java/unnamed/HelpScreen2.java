/*
 * Shows a pop-up that either pages through a help text or asks a two-choice question about
 * beginner tips, chosen by the constructor. In help mode the text comes from a field default, from
 * a caller string, or from an indexed entry in /res/help.png. TextRenderer lays the text out, and
 * its static page and pageCount fields are paged by key presses. In menu mode one choice sets a
 * bit in the context's spirit box. Every exit path clears panel.open, and update() tears the
 * screen down once the close animation ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

public final class HelpScreen2 extends BaseScreen {
    // 类成员变量声明
    private String[] frameImages = new String[]{"/res/part/9G", "/res/part/9GT", "/res/part/xia"};  // 边框与滚动条图片资源
    private String[] buttonImages = new String[]{"/res/part/yf", "/res/part/bf", "/res/part/m"};  // 按钮图片资源
    private String[] labelImages = new String[]{"/res/rfont/44", "/res/rfont/45"};  // 字体图片资源
    private Panel painter;                              // 绘制面板
    private PopupPanel panel;                // 弹出面板动画
    private int padding = 4;                         // 内边距
    private int contentWidth = Display.width - padding * 3;   // 内容区域宽度
    private int boxHeight;                            // 文本区域高度
    private int textX = padding + 10;             // 文本绘制起始X坐标
    private int textY;                            // 文本绘制起始Y坐标
    private GameContext owner;                    // 设置界面引用（用于菜单状态设置）
    private String helpText = "影响好感增长率的属性：主角的魅力，影响好感增长率的属性：主角的魅力，单位的结合度和NPC得性格，可爱，善影响好感增长率的属性：主角的魅力，单位的结合度和NPC得性格，可爱，善影响好感增长率的属性：主角的魅力，单位的结合度和NPC得性格，可爱，善单位的结合度和NPC得性格，可爱，善良，孤高，热情，冷漠，无。";
    private BaseScreen returnScreen;               // 返回屏幕引用
    private boolean isMenuMode = false;               // true=菜单选项模式，false=帮助文本显示
    private String[] promptLines = new String[]{"是否开启", "新手提示?"};  // 菜单选项文本
    private byte optionWidth = 55;               // 选项按钮宽度
    private byte selected = 0;               // 当前选中选项索引
    private short markerX;                 // 选中框X坐标
    private short markerY;                 // 选中框Y坐标

    /**
     * 构造函数：显示帮助文本
     */
    public HelpScreen2(int helpIndex, BaseScreen prevScreen) {
        initLayout(helpIndex);
        this.returnScreen = prevScreen;
    }

    /**
     * This form shows caller-supplied text and keeps no return screen, so closing it only clears
     * the panel.
     */
    public HelpScreen2(int helpIndex, String helpText) {
        initLayout(-1);
        this.helpText = helpText;
    }

    private void initLayout(int helpIndex) {
        // 初始化绘制面板和弹出面板
        painter = new Panel();
        panel = new PopupPanel(null, null, padding, contentWidth);

        // 计算布局参数
        ResourceLoader.loadImages(frameImages);
        // With an assumed font height of 16 the text box is 18 × 6 = 108 pixels, and textY on a
        // 320-high screen is (320 − 108)/2 + 16 = 122.
        boxHeight = (Display.fontHeight + 2) * 6;                  // 文本区域高度
        textY = (Display.height - boxHeight >> 1) + 16; // 文本Y坐标（垂直居中）

        // The shared TextRenderer.laidOut flag is cleared before new text is shown.
        TextRenderer.laidOut = false;

        // 加载所需资源图片
        ResourceLoader.loadImages(frameImages);
        ResourceLoader.loadImages(buttonImages);
        ResourceLoader.loadImages(labelImages);
        ResourceLoader.loadImage("/res/rfont/6");    // 菜单字体

        // 加载指定帮助文本
        if (helpIndex >= 0) loadHelpText(helpIndex);
    }

    /**
     * 构造函数：显示是否开启新手提示的选项
     */
    public HelpScreen2(GameContext context) {
        isMenuMode = true;

        // 初始化绘制面板和弹出面板
        painter = new Panel();
        panel = new PopupPanel(null, null, padding, contentWidth);

        // 加载所需资源图片
        ResourceLoader.loadImages(frameImages);
        ResourceLoader.loadImages(buttonImages);    // 按钮背景
        ResourceLoader.loadImages(labelImages);          // 选项文字图片
        ResourceLoader.loadImage("/res/rfont/6");        // 菜单字体

        // 计算布局
        boxHeight = Display.fontHeight + 2 << 2;
        textY = (Display.height - boxHeight >> 1) + 16;

        this.owner = context;
    }


    /**
     * The result is stored in this.helpText, and the method itself returns null. The index is
     * 1-based, so it is decremented first.
     */
    private String loadHelpText(int index) {
        // 从帮助数据文件中读取指定索引的帮助文本
        --index;
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/help.png"));
        String text = null;

        try {
            // 跳过索引头数据读取目标位置
            in.skip((index << 2) + 4);
            in.skip(in.readInt() - (index << 1) - 8);
            in.readShort();
            this.helpText = in.readUTF();
            System.out.println(new StringBuffer(String.valueOf(text)).append("strtext").toString());
            in.close();

            // 处理转义换行符
            this.helpText = expandNewlines(this.helpText);
        } catch (IOException e) {
            // 读取失败：报出错误，关闭资源流（仍显示默认文字）
            System.out.println(e.toString());
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

        // If reading fails, helpText keeps the value it had before the call.
        return null;
    }

    /**
     * Each two-character backslash-n sequence becomes a real newline. Searching restarts from the
     * string's start after every replacement, so "a\\nb" becomes "a" + '\n' + "b".
     */
    private static String expandNewlines(String text) {
        int idx;
        while((idx = text.indexOf("\\n")) != -1) {
            text = new StringBuffer(String.valueOf(text.substring(0, idx))).append('\n').append(text.substring(idx + 2)).toString();
        }

        return text;
    }

    public final void paint(Graphics g) {
        // 绘制弹出面板并检查动画状态
        if (panel.drawFrame(g, boxHeight, 16)) return;

        // 绘制面板顶部图片
        painter.drawTitle(g, ResourceLoader.getImage(buttonImages[0]), ResourceLoader.getImage("/res/rfont/6"), panel.x, panel.y - 16);

        if (!isMenuMode) {
            // 帮助文本显示模式
            TextRenderer.drawWrapped(g, textX, textY, contentWidth - 20, boxHeight - 32, helpText, 8464399);

            // 如果有多页内容，绘制滚动条
            if (TextRenderer.pageCount > 1) {
                g.setColor(8464399);
                // The track runs from panel.y + 16 with length boxHeight − 32, and the thumb is
                // placed in proportion to page/(pageCount − 1); with a 76-pixel track, page 1 of 3
                // lands 38 pixels down. The pageCount > 1 check keeps that divisor non-zero.
                Panel.drawScrollBar(g, ResourceLoader.getImage(frameImages[2]), Display.width - 20, panel.y + 16, boxHeight - 32, panel.y + 16 + (boxHeight - 32) * TextRenderer.page / (TextRenderer.pageCount - 1));
            }
        } else {
            // 菜单选项显示模式
            for (byte optionIdx = 0; optionIdx < 2; ++optionIdx) {
                if (selected == optionIdx) {
                    // 当前选中项（高亮显示）
                    markerX = (short) (panel.x + 4 + (optionWidth >> 1) + (panel.width - optionWidth - 4) * optionIdx);
                    markerY = (short) (panel.y + boxHeight + 8);
                    painter.drawButton(g, ResourceLoader.getImage(buttonImages[1]), ResourceLoader.getImage(labelImages[optionIdx]),
                            panel.x + 4 + (panel.width - optionWidth - 4) * optionIdx,
                            panel.y + boxHeight - 5);
                } else {
                    // 未选中项（普通显示）
                    painter.drawButton(g, ResourceLoader.getImage(buttonImages[0]), ResourceLoader.getImage(labelImages[optionIdx]),
                            panel.x + 4 + (panel.width - optionWidth - 4) * optionIdx,
                            panel.y + boxHeight - 5);
                }
            }

            // 绘制菜单文本
            g.setColor(8464399);
            g.drawString(promptLines[0], Display.width >> 1, textY, 17);
            g.drawString(promptLines[1], Display.width >> 1, textY + (Display.fontHeight + 2), 17);

            // 绘制选中标记
            painter.drawCursor(g, ResourceLoader.getImage(buttonImages[2]), markerX, markerY);
        }
    }

    public final void update() {
        // 检查退出动画状态
        if (panel.open || panel.extent > 0) return;

        // 释放资源
        panel = null;
        painter = null;

        // Both modes clear the panel. Only help mode with a stored returnScreen snapshots the
        // display and pushes that screen back, then drops the reference so this runs once.
        if (isMenuMode) {
            // 菜单模式：直接返回（不返回上级屏幕）
            Director.pushPanel(null);
        } else {
            // 帮助模式：返回上级屏幕
            Director.pushPanel(null);
            if (returnScreen != null) {
                Director.snapshot(Display.width, Display.height);
                Director.pushPanel(returnScreen);
                returnScreen = null;
            }
        }
    }

    public final void handleKey(int key) {
        if (isMenuMode) {
            // 菜单模式按键处理
            switch (key) {
                case 16:
                case 103:
                case 4096:
                case 32768:
                    // 确认选择
                    switch (selected) {
                        // Only the right-hand option sets bit 0 of tipFlags. The left option
                        // closes without changing it.
                        case 1:
                            owner.getSpiritBox().tipFlags |= 1;
                            break;
                        default:
                            break;
                    }
                    panel.open = false;
                    break;

                case 8:
                case 102:
                case 262144:
                    // 左移选择
                    if (selected > 0) selected = 0;
                    break;
                case 32:
                case 104:
                case 524288:
                    // 右移选择
                    if (selected < 1) selected = 1;
                    break;
                // In menu mode code 8192 sets the same bit as choosing the right-hand option, then
                // closes.
                case 8192:
                    owner.getSpiritBox().tipFlags |= 1;
                    panel.open = false;
                    break;
            }
        } else {
            // 帮助模式按键处理
            switch (key) {
                case 16:
                case 103:
                case 4096:
                case 32768:
                    panel.open = false;
                    break;

                // These codes page up and down through TextRenderer.page, clamped to 0..pageCount
                // − 1.
                case 2:
                case 116:
                case 65536:
                    // 上一页
                    if (TextRenderer.page > 0) TextRenderer.page--;
                    break;
                case 98:
                case 128:
                case 131072:
                    // 下一页
                    if (TextRenderer.page < TextRenderer.pageCount - 1) TextRenderer.page++;
                    break;
                case 8192:
                    panel.open = false;
                    break;
            }
        }
    }
}
