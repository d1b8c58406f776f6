package unnamed;

import org.microemu.app.Headless;

import com.MainMIDlet;

/** Starts the MIDlet in MicroEmulator's headless mode and presses its keys as a player does. */
public final class Harness {
    /**
     * Negative key codes the canvas receives for the arrows, fire and the two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    public static MainCanvas start() {
        // The emulator is launched once per JVM. Later test classes reuse the running MIDlet and
        // whatever state the earlier ones left. RMS in memory means no save outlives the JVM. The
        // 240x320 screen is what the tests' tap and pixel coordinates assume.
        if (MainMIDlet.midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "com.MainMIDlet"});
        }
        // The result is not checked. If this times out, the next line throws a
        // NullPointerException.
        waitUntil(() -> MainMIDlet.midlet != null, 10000);
        return MainMIDlet.midlet.game;
    }

    /** From the start command through the splash and the music prompt (music on) to the main menu. */
    public static boolean toMenu() {
        start();
        // The prompt takes keys only once the splash frames have run.
        return waitUntil(() -> {
            // Pressing on every poll answers the music prompt with the left soft key, music on, as
            // soon as the prompt takes keys.
            press(SOFT_LEFT);
            return MainCanvas.currentScreen instanceof MenuScreen;
        }, 20000);
    }

    /** The lines of the dialog shown over the screen. */
    public static String overlayText() {
        return String.join("", (String[]) field(field(MainCanvas.class, "overlay"), "lines"));
    }

    /** From the start command through the menu's new game and the stage's start script (fire on each step) to free play. */
    public static GameWorld play() {
        toMenu();
        press(FIRE);
        waitUntil(() -> MainCanvas.game != null && MainCanvas.game.currentScene != null
                && MainCanvas.game.currentScene.isReady(), 20000);
        GameWorld w = MainCanvas.game.currentScene;
        // FIRE is pressed on every poll to step through the start script. It stops once the script
        // has set an event and nothing waits on a key or a dialog.
        waitUntil(() -> {
            // The start script ends with setEvent 1.
            if (EventScriptRunner.eventId > 0 && w.canInteract() && !w.uiController.isWaitingForKey() && !MainCanvas.overlayActive) {
                return true;
            }
            press(FIRE);
            return false;
        }, 60000);
        return w;
    }

    /** Waits until a field other than {@code from} is in play (loaded, taking keys) on map {@code mapId}; returns it, or null. */
    public static GameWorld enter(GameWorld from, int mapId) {
        GameWorld[] w = new GameWorld[1];
        // The one-element array lets the lambda hand back the scene it checked.
        return waitUntil(() -> (w[0] = MainCanvas.game.currentScene) != null && w[0] != from && w[0].isReady()
                && GameWorld.currentMapId == mapId && MainCanvas.currentScreen == MainCanvas.game
                && !MainCanvas.game.paused, 20000) ? w[0] : null;
    }

    public static void press(int key) {
        MainMIDlet.midlet.game.keyPressed(key);
        // 150 ms on each side lets the game loop see the key down and then up in separate frames.
        sleep(150);
        MainMIDlet.midlet.game.keyReleased(key);
        sleep(150);
    }

    public static boolean waitUntil(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            // The condition is tested before the clock. A condition that already holds returns
            // true at once, even with ms 0.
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
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass throws.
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
