/*
 * Sends a text message on a background thread and reports the result to its NoteScene. request
 * starts the send and records the slot. The thread sets started when it finishes, and sets
 * cancelled too if the send threw. finish must be polled afterwards: once both requested and
 * started are set, it advances the scene's index and selects the slot on success, or selects -1 on
 * failure, then clears all three flags.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class LoadTask { // 加载任务 —— 后台线程置位后由 finish 通知所属场景

    private String title;
    private String name;

    private NoteScene owner;

    private boolean started;
    private boolean cancelled;
    private boolean requested;

    private int slot;

    // title 为短信号码，name 为短信内容
    public LoadTask(NoteScene owner, String title, String name) {
        this.owner = owner;
        this.title = title;
        this.name = name;
    }

    private final void startLoading() {
        // Setting NoteScene.cleared lets MainCanvas.showNotify resume play when the app comes back
        // to the foreground after the send.
        NoteScene.cleared = true;
        MainCanvas.pauseBgm();
        new Thread() {
            public final void run() {
                MessageConnection conn = null;
                try {
                    conn = (MessageConnection) Connector.open("sms://" + LoadTask.getTitle(LoadTask.this));
                    TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    msg.setPayloadText(LoadTask.getName(LoadTask.this));
                    conn.send(msg);
                } catch (Throwable e) {
                    e.printStackTrace();
                    LoadTask.setCancelled(LoadTask.this, true);
                } finally {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Throwable e) {
                    }
                }
                // started is set whether or not the send succeeded, so finish also reacts to
                // failures.
                LoadTask.setStarted(LoadTask.this, true);
                System.gc();
            }
        }.start();
    }

    public final void finish() {
        if (this.requested && this.started) {
            if (!this.cancelled) {
                ++owner.index;
                owner.selectItem(this.slot);
            } else {
                owner.selectItem(-1);
            }
            this.started = false;
            this.cancelled = false;
            this.requested = false;
        }
    }

    public final void request(int slot) {
        this.startLoading();
        this.slot = slot;
        this.requested = true;
    }

    public static final String getTitle(LoadTask task) {
        return task.title;
    }

    public static final String getName(LoadTask task) {
        return task.name;
    }

    /**
     * Returns the value it stores so the inner thread can set it in one call.
     */
    public static final boolean setStarted(LoadTask task, boolean started) {
        task.started = started;
        return started;
    }

    public static final boolean setCancelled(LoadTask task, boolean cancelled) {
        task.cancelled = cancelled;
        return cancelled;
    }
}
