/*
 * Callback that GameScreen.endTalk calls once a talk closes.
 */
package unnamed;

public interface TalkCallback {
    void onTalkEnd();
}
