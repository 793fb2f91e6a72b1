/*
 * Each frame, moves the helper sprite up to 2 pixels toward a spot 25 pixels left of the player,
 * fixing x before y. Once it arrives, the helper idles facing direction 3 and the chapter's story
 * progress becomes flag + 1. The caller repeats the call until it returns true.
 */
package unnamed;

// 剧情开始前的走位：莉莉丝走到主角左侧
public final class InteractionHandler {
    static boolean busy;    // 剧情进行中，地图不接受按键

    // 走到时剧情前进一步并返回 true；没有莉莉丝时直接开始
    public final boolean update(Sprite player, int flag, GameContext state, Sprite helper) {
        if (helper == null) {
            state.getSpiritBox().storyProgress[GameState.stage] = flag + 1;
            return true;
        }
        // Example: player x 100, helper x 70 gives dx 5, so the helper moves right by 2 and faces
        // 3. Directions follow Npc: 2 is -x, 3 is +x, 0 is -y, 1 is +y.
        int dx = player.getX() - 25 - helper.getX();
        int dy = player.getY() - helper.getY();
        if (dx != 0) {
            helper.setDirection((byte) (dx > 0 ? 3 : 2));
            helper.moveX(dx > 0 ? Math.min(dx, 2) : Math.max(dx, -2));
        } else if (dy != 0) {
            helper.setDirection((byte) (dy > 0 ? 1 : 0));
            helper.moveY(dy > 0 ? Math.min(dy, 2) : Math.max(dy, -2));
        } else {
            helper.setState((byte) 0);
            helper.setFrame(0);
            helper.setDirection((byte) 3);
            state.getSpiritBox().storyProgress[GameState.stage] = flag + 1;
            return true;
        }
        // Still on the way: show the walking state and advance one animation frame.
        helper.setState((byte) 1);
        helper.stepAnimation();
        return false;
    }
}
