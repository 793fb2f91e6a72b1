/*
 * When its resources are loaded, it stops the music and exits the program through Director.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Director;

// 退出场景 — 停止音乐并结束程序
public final class QuitScreen extends BaseScreen {

    public final void loadResources() {
        InputState.stopMusic();
        Director.exit();
    }
}
