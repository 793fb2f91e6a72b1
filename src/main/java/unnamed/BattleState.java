package unnamed;

// 战斗状态
public final class BattleState {

    // 自动战斗；剧情对话结束时关闭
    public static boolean autoBattle;
}
