package unnamed;

/**
 * Told by ActionObject when an action has played its last frame (onGameReady) and when a frame
 * carrying an event is entered (onGameEvent, with the event type and its x and y).
 */
public interface GameListener {
    void onGameReady();
    void onGameEvent(int type, int x, int y);
}
