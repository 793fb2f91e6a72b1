package unnamed;

// 精灵属性下标
public final class StatIndex {

    // NPC 首领的 8 个事件码（章<<8 | 脚本号）从这里开始
    public static final int eventBase = 40;
}
