/*
 * Plays background music through MMAPI and keeps the state needed to resume it. playMusic stops
 * any current player and records the path and loop count. Only when sound is on does it build a
 * MIDI player from a classpath resource, apply the stored volume and start it. disableSound closes
 * the player but keeps the path, so enableSound can replay the same tune with the same loop count.
 * Any failure while creating or starting leaves player null, and the game carries on silent.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 声音管理 — 音乐开关、音量与背景音乐（MMAPI；设备无声音时照常继续）
public final class InputState {

    // 开启声音时的音量
    private static final int DEFAULT_VOLUME = 60;

    private static boolean soundOn = true;
    private static int volume = DEFAULT_VOLUME;
    private static String music;
    private static int loops;
    private static Player player;

    // 播放音乐(路径, 次数)，-1 为循环播放
    public static void playMusic(String path, int count) {
        // Stopping first keeps at most one player alive. The path and count are recorded even when
        // sound is off, so a later enableSound can start this tune.
        stopMusic();
        music = path;
        loops = count;
        if (!soundOn || path == null) {
            return;
        }
        try {
            InputStream in = "".getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            // MMAPI rejects a loop count of 0, so 0 is treated as a single play; -1 loops forever.
            player.setLoopCount(count == 0 ? 1 : count);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Throwable t) {
            // A missing resource or an unsupported device ends up here; a null player marks that
            // nothing is playing.
            player = null;
        }
    }

    // 停止音乐（记住曲名，恢复时再播放）
    public static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }

    public static String currentMusic() {
        return music;
    }

    // 开启声音，并继续当前的音乐
    public static void enableSound() {
        soundOn = true;
        // Turning sound on after the volume was set to 0 restores the default of 60, so enabling
        // sound is never silent.
        if (volume == 0) {
            volume = DEFAULT_VOLUME;
        }
        // Resumes only when nothing is playing, so a running tune is not restarted from the start.
        if (player == null && music != null) {
            playMusic(music, loops);
        }
    }

    // 关闭声音
    public static void disableSound() {
        soundOn = false;
        stopMusic();
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    // 音量(0-100)
    public static void setVolume(int level) {
        // The level is stored even with no player, so the next playMusic applies it; no range
        // check is done here.
        volume = level;
        if (player != null) {
            try {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                }
            } catch (Throwable t) {
            }
        }
    }
}
