/*
 * Holds the screen and default-font sizes as mutable statics and converts MIDP key codes into the
 * game's key values. repeatKey, set by keyEvent, lets Director repeat a held key every frame.
 */
package engineModule;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

// 屏幕尺寸、字体尺寸与按键映射
public final class Display {

    public static int width = 320;
    public static int height = 240;
    public static byte fontHeight = (byte) Font.getDefaultFont().getHeight();
    public static byte charWidth = (byte) Font.getDefaultFont().charWidth('中');

    // 原样传递的键码
    private static int[] boundKeys = new int[0];
    // 按住时每帧重复的键值
    static int repeatKey;

    // 登记一个原样传递的键码
    public static void bindKey(int keyCode) {
        int[] keys = new int[boundKeys.length + 1];
        System.arraycopy(boundKeys, 0, keys, 0, boundKeys.length);
        keys[boundKeys.length] = keyCode;
        boundKeys = keys;
    }

    // 屏幕处理了一个持续动作的键：按住期间每帧重复
    public static void keyEvent(int key) {
        repeatKey = key;
    }

    // MIDP 键码 → 游戏键值（数字键 d 为 1<<(d-1)，软键 4096/8192，登记的键码原样，方向键为导航位）
    static int map(Canvas canvas, int keyCode) {
        // The digit keys have consecutive codes, so '5' gives 1<<4 = 16.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << (keyCode - Canvas.KEY_NUM1);
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        // Digits and soft keys are tested first, so binding one of those codes has no effect. A
        // bound code wins over its game action.
        for (int i = 0; i < boundKeys.length; i++) {
            if (boundKeys[i] == keyCode) {
                return keyCode;
            }
        }
        int action = 0;
        // A code with no game action throws here and ends up as 0, which the canvas ignores.
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP:
                return 65536;
            case Canvas.DOWN:
                return 131072;
            case Canvas.LEFT:
                return 262144;
            case Canvas.RIGHT:
                return 524288;
            case Canvas.FIRE:
                return 32768;
        }
        return 0;
    }
}
