package unnamed;

import java.util.Vector;

// 全局状态
public final class GameState {

    // 当前章（0..5），剧情进度数组的下标
    public static int stage;
    // 模式：1 游戏中，5 新游戏开始前（地图不工作）
    public static int mode;
    // 置 true 时地图重建状态条
    public static boolean rebuildHud;
    // 战斗来由：1 野外遇敌，2 NPC 挑战，4 教学后，剧情战斗为它的事件码，100 询问名字
    public static int battleCause;
    // 新游戏继承的精灵（MessageEntry）
    public static Vector inheritedSpirits;
    // 新游戏继承的主角：[名字, int[11] 数值]
    public static Vector inheritedHero;
    // 本次游戏开始的时刻
    public static long sessionStart;
    // 本次游戏已玩时长
    public static long sessionTime;
    // 读档前已玩时长
    public static long savedPlayTime;
    // 精灵容量
    public static int spiritCapacity = 10;
}
