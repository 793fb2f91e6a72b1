/*
 * Gives a random value offset from a base, and clips a rectangle array in place to the screen.
 */
package unnamed;

import engineModule.Display;

// 随机数与矩形工具
public final class RandomUtil {

    // base 起的随机数，范围 span
    public static int range(int base, int span) {
        return base + MathUtil.randomInt(span);
    }

    // 把矩形 {x, y, w, h} 限制在屏幕内
    public static int[] normalizeRect(int[] rect) {
        // An edge past the left or top shrinks the size by the overflow; for example, x=-5, w=20
        // becomes x=0, w=15.
        if (rect[0] < 0) {
            rect[2] += rect[0];
            rect[0] = 0;
        }
        if (rect[1] < 0) {
            rect[3] += rect[1];
            rect[1] = 0;
        }
        if (rect[0] + rect[2] > Display.width) {
            rect[2] = Display.width - rect[0];
        }
        if (rect[1] + rect[3] > Display.height) {
            rect[3] = Display.height - rect[1];
        }
        // A rectangle wholly off screen ends with zero size rather than a negative one.
        if (rect[2] < 0) {
            rect[2] = 0;
        }
        if (rect[3] < 0) {
            rect[3] = 0;
        }
        return rect;
    }
}
