/*
 * Root director that opens on the logo scene and binds five keys with Display. start stops the
 * music, and showCover installs a single pause overlay, only while sceneReady is false.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

public final class GameBootScene extends Director {
    public static boolean sceneReady;
    public BaseScreen pauseScreen;

    public GameBootScene() {
        super(new LogoScene());

        Display.bindKey(116);
        Display.bindKey('b');
        Display.bindKey('f');
        Display.bindKey('h');
        Display.bindKey('g');
    }

    public final void start() {
        InputState.stopMusic();
    }

    public final void showCover() {
        if (!sceneReady && pauseScreen == null) {
            pauseScreen = new PauseScreen(this);
            Director.setOverlay(pauseScreen);
        }
    }
}
