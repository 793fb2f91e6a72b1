/*
 * Zeroes the carried-over play time and the battle cause so a new game starts clean.
 */
package unnamed;

// 新游戏前清除上一局留下的全局状态
public final class ResetManager {

    public static void reset() {
        GameState.savedPlayTime = 0L;
        GameState.battleCause = 0;
    }
}
