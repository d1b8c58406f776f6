/*
 * Wraps one MMAPI player. The constructor loads and prefetches the resource, and on any failure
 * leaves player null so that every later call does nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐播放器（MMAPI）。没有声音设备或资源缺失时保持静默，任何异常都被吞掉。
 */
public class MidiPlayer {
    private Player player;

    /**
     * loop 为循环次数，-1 表示无限循环。创建后不自动播放，需调用 resume。
     */
    public MidiPlayer(String path, String mime, int loop) {
        try {
            // MMAPI's createPlayer rejects a null stream, so a missing resource ends up in the
            // catch below.
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, mime);
            player.realize();
            player.setLoopCount(loop);
            player.prefetch();
        } catch (Throwable e) {
            player = null;
        }
    }

    public final void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    public final void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    public final void close() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
        // Cleared even if close threw, so resume and pause do nothing after close.
        player = null;
    }
}
