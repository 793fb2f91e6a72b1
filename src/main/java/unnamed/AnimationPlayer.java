/*
 * Plays a one-shot effect. The constructor loads the frames for kind 0 or 1 through
 * ResourceLoader.loadFrames, render draws the current frame and advances, and isFinished reports
 * the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 进化(0)与融合(1)的全屏特效 — 各帧依次播放一遍
public final class AnimationPlayer {

    private String[] effectPaths = {"/res/battle/effect/evolve", "/res/battle/effect/fuse"};

    private Image[] frames;

    private int frame;

    public AnimationPlayer(int kind) {
        this.frames = ResourceLoader.loadFrames(this.effectPaths[kind], 8);
    }

    // 以 (x, y) 为左边中点绘制当前帧，并前进一帧
    public final void render(Graphics g, int x, int y) {
        // One frame is drawn per call, so playback speed follows the caller's frame rate; past the
        // end nothing is drawn.
        if (this.frame < this.frames.length) {
            g.drawImage(this.frames[this.frame++], x, y, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    // 各帧已播完
    public final boolean isFinished() {
        return this.frame >= this.frames.length;
    }
}
