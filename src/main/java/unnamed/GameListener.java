package unnamed;

/**
 * Told by ActionObject when an action has played its last frame (onActionEnd) and when a frame
 * carrying an event is entered (onFrameEvent, with the event type and its x and y).
 */
public interface GameListener {
    void onActionEnd();
    void onFrameEvent(int type, int x, int y);
}
