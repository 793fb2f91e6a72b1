/*
 * Computes the floor square root by Newton's iteration, returning 0 for zero or negative input;
 * for 10 the estimates are 10, 5, 3.
 */
package unnamed;

// 整数平方根
public final class Roots {

    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = value;
        int next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + value / root) >> 1;
        }
        return root;
    }
}
