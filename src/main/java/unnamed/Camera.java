/*
 * Static battle camera state; Particle.draw adds offsetX and offsetY to its drawing position.
 */
package unnamed;

// 战斗镜头：画面偏移与震动阶段
public final class Camera {

    public static int offsetX;
    public static int offsetY;
    public static int phase;
}
