/*
 * Holds a shared static time that moves only when an instance calls advance.
 */
package unnamed;

public final class GameClock {
    private static long time;

    public GameClock() {
    }

    public static final long getTime() {
        return time;
    }

    public final void advance(long delta) {
        time += delta;
    }

}
