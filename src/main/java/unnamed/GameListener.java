package unnamed;

/**
 * Listener for readiness and three-int game events.
 */
public interface GameListener {
    void onGameReady();
    void onGameEvent(int i, int i2, int i3);
}
