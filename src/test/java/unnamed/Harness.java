package unnamed;

import org.microemu.app.Headless;

import com.MainMIDlet;

/** Starts the MIDlet in MicroEmulator's headless mode and presses its keys as a player does. */
public final class Harness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    public static MainCanvas start() {
        if (MainMIDlet.midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "com.MainMIDlet"});
        }
        waitUntil(() -> MainMIDlet.midlet != null, 10000);
        return MainMIDlet.midlet.game;
    }

    public static void press(int key) {
        MainMIDlet.midlet.game.keyPressed(key);
        sleep(150);
        MainMIDlet.midlet.game.keyReleased(key);
        sleep(150);
    }

    public static boolean waitUntil(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(50);
        }
        return true;
    }

    /** Reads a field, static when the owner is a Class, as the game's private state is not otherwise seen. */
    public static Object field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
