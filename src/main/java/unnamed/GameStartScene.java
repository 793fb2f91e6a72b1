package unnamed;

// 新游戏开场（MainMenuScreen 开新游戏时创建）
public final class GameStartScene {
}
