package unnamed;

// 角度运算（角度制，y 轴向下）
public final class Physics {

    // 角度 deg、距离 r 的 x 分量
    public static int offsetX(int deg, int r) {
        return (int) (r * Math.cos(Math.toRadians(deg % 360)));
    }

    // 角度 deg、距离 r 的 y 分量
    public static int offsetY(int deg, int r) {
        return (int) (r * Math.sin(Math.toRadians(deg % 360)));
    }

    // 从 (x1, y1) 指向 (x2, y2) 的角度
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int deg = 0; deg < 360; deg++) {
            double rad = Math.toRadians(deg);
            double dot = dx * Math.cos(rad) + dy * Math.sin(rad);
            if (dot > bestDot) {
                bestDot = dot;
                best = deg;
            }
        }
        return best;
    }
}
