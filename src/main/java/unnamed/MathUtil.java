/*
 * Static helpers for integer math, array growth, random numbers, box overlap, easing a value
 * toward a target, and cutting an image into 16-pixel tiles. The only shared state is the Random
 * that randomInt draws from.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MathUtil {
    private static Random random = new Random();

    // Computes 9 raised to exp; the base argument is not used.
    public static final int power(int base, int exp) {
        // exp of 0 or less gives 1; from exp 10 upward the int product wraps, since 9^9=387420489
        // is the largest power that fits.
        if (exp <= 0) {
            return 1;
        }

        int result = 9;

        for (int i = 1; i < exp; i++) {
            result *= 9;
        }

        return result;
    }

    public static final int abs(int value) {
        if (value >= 0) {
            return value;
        }

        // For Integer.MIN_VALUE the negation overflows and the value comes back unchanged and
        // still negative.
        return -value;
    }

    /**
     * Slots past the old length keep their default of 0 or null; expandInts and expandStrings work
     * the same way.
     */
    public static final byte[] expandBytes(byte[] bytes, int extra) {
        byte[] expanded = new byte[bytes.length + extra];

        System.arraycopy(bytes, 0, expanded, 0, bytes.length);

        return expanded;
    }

    public static final int[] expandInts(int[] ints, int extra) {
        int[] expanded = new int[ints.length + extra];

        System.arraycopy(ints, 0, expanded, 0, ints.length);

        return expanded;
    }

    public static final String[] expandStrings(String[] strings, int extra) {
        String[] expanded = new String[strings.length + extra];

        System.arraycopy(strings, 0, expanded, 0, strings.length);

        return expanded;
    }

    public static final int randomInt(int bound) {
        if (bound <= 1) {
            return 0;
        }

        // nextInt() % bound lies in -(bound-1)..bound-1, so the absolute value falls in
        // 0..bound-1.
        return Math.abs(random.nextInt() % bound);
    }

    public static boolean rectsIntersect(int[] a, int[] b) {
        return boxesOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    public static boolean boxesOverlap(
        int ax1, int ay1, int ax2, int ay2,
        int bx1, int by1, int bx2, int by2) {

        // Edges are inclusive, so boxes that only touch count as overlapping; rectsIntersect reads
        // each array as x1, y1, x2, y2.
        if (ax1 <= bx2
            && ax2 >= bx1
            && ay1 <= by2
            && ay2 >= by1) {
            return true;
        }

        return false;
    }

    public static short stepTowards(int target, int current) {
        int goal = target;

        if (current != goal) {
            if (current < goal) {
                // Shift binds looser than minus, so the step is a quarter of the gap, at least 1,
                // and never passes the target: from 20 toward 100 it moves by 20 to 40, and a gap
                // of 3 moves by 1.
                current += Math.max(1, goal - current >> 2);
            } else {
                current -= Math.max(1, current - goal >> 2);
            }
        }

        return (short) current;
    }

    /**
     * Same steps and result as stepTowards.
     */
    public static short stepTowardsShort(int target, int current) {
        int goal = target;

        if (current != goal) {
            if (current < goal) {
                current += Math.max(1, goal - current >> 2);
            } else {
                current -= Math.max(1, current - goal >> 2);
            }
        }

        return (short) current;
    }

    public static Image[] splitTiles(Image image, int reserved1, int reserved2) {
        // Only whole 16x16 cells count; a 70x40 image gives 4 columns and 2 rows, dropping the 6-
        // and 8-pixel edges.
        int columns = image.getWidth() / 16;
        int count;
        Image[] tiles = new Image[count = columns * (image.getHeight() / 16)];

        for (int index = 0; index < count; index++) {
            if (tiles[index] == null) {
                // Tiles run row-major: index 5 with 4 columns is column 1, row 1, cut at (16, 16).
                tiles[index] = Image.createImage(
                    image,
                    index % columns << 4,
                    index / columns << 4,
                    16,
                    16,
                    0);
            }
        }

        return tiles;
    }
}
