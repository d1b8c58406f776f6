/*
 * Shows the SMS charge screen for one charge point and sends that point's messages one at a time.
 * open reads the point's ServiceInfo, picks the starting count and builds the wrapped text. A
 * confirm key sets sending and hands the point to LoadTask; each update tick calls task.finish
 * until the task reports back through selectItem. selectItem closes unpaid on failure, rebuilds
 * the text for the next message, or closes paid once index reaches total. index is public, and
 * selectItem only copies its current value into GameScreen.counters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 短信计费界面。显示计费点的提示和发送进度，确认后经 LoadTask 逐条发送短信；
 * 该点所需短信全部发出才算付费成功（listener.onValueChanged），发送失败或取消为未付费（listener.onValueCleared）。
 * 奖励由调用方在回调里发放。
 */
public class NoteScene implements GameCanvasHandler {
    // 开始发送后置位：此后 pauseApp 不再暂停，showNotify/startApp 自动恢复
    public static boolean cleared;
    public ValueListener2 listener;
    // 本计费点已发送成功的条数
    public int index;
    private int point;
    private int total;
    private ServiceInfo info;
    private String prompt;
    private LoadTask task;
    private boolean sending;
    // 已发送条数有变化，关闭时保存设置
    private boolean changed;
    private String[] lines;

    /**
     * The constructor sets nothing, so open must run before paint, which reads lines.
     */
    public NoteScene(GameScreen game) {
    }

    /**
     * 计费点不能购买时返回提示文字，可以购买时返回 null。
     */
    public static final String achievementLabel(int point) {
        ServiceInfo info = ConfigReader.getPoint(point);
        // A missing point or one with no messages to send counts as not open; null from this
        // method means the point can be bought.
        if (info == null || info.chargeCount <= 0) {
            return "该功能暂未开放";
        }
        // Point 1 is refused while GameScreen.autoFight is set, even when the point itself is
        // configured.
        if (point == 1 && GameScreen.autoFight) {
            return "已经学会所有精灵技能";
        }
        return null;
    }

    /**
     * sentCount 为该点之前已发送成功的条数（GameScreen.counters[point]）；msg 不为 null 时代替计费提示语。
     */
    public final void open(int point, int sentCount, String[] msg) {
        this.point = point;
        info = ConfigReader.getPoint(point);
        total = info == null ? 0 : info.chargeCount;
        index = sentCount;
        // A saved count outside 0..total-1 restarts the point from the first message. For example,
        // with total 3 a saved 3 becomes 0, and with total 0 index is always 0.
        if (index < 0 || index >= total) {
            index = 0;
        }
        // The first entry of a non-empty msg replaces the configured tip; an empty array falls
        // back to info.chargeTip.
        prompt = msg != null && msg.length > 0 ? msg[0] : (info == null ? "" : info.chargeTip);
        // With no ServiceInfo the task stays null, so buildLines shows the not-open text,
        // handleKey ignores confirm and paint hides the left soft key.
        task = info == null ? null : new LoadTask(this, info.chargeCode, info.chargeText);
        sending = false;
        changed = false;
        buildLines();
    }

    private final void buildLines() {
        Vector rows = new Vector();
        // 200 px fits inside the 220 px panel drawn at x 10, with text starting at x 20.
        int width = 200;
        if (task == null || total <= 0) {
            OptionDialog.wrap("该功能暂未开放", DrawUtil.font, width, rows);
        } else {
            // text[0] is wrapped above the price line and text[1] below it, so both are rebuilt
            // from the current index after every sent message.
            String[] text = GameMessages.buildSendMessages(prompt, index, total);
            OptionDialog.wrap(text[0], DrawUtil.font, width, rows);
            rows.addElement("");
            OptionDialog.wrap("资费：" + info.unitPrice + "元/条，共" + total + "条", DrawUtil.font, width, rows);
            OptionDialog.wrap(text[1], DrawUtil.font, width, rows);
        }
        lines = new String[rows.size()];
        rows.copyInto(lines);
    }

    /**
     * LoadTask 发送结束后调用：-1 为发送失败，否则 index 已加一。
     */
    public final void selectItem(int slot) {
        sending = false;
        if (slot == -1) {
            close(false);
            return;
        }
        // Progress is stored after each message so reopening resumes there. For example, with
        // total 3, the first success stores 1.
        GameScreen.counters[point] = index;
        changed = true;
        // changed stays true, so the reset counter is still saved by close.
        if (index >= total) {
            // 全部发送完毕，计数归零以便下次重新计费
            GameScreen.counters[point] = 0;
            close(true);
            return;
        }
        buildLines();
    }

    /**
     * Screen and music are restored before the listener runs; settings are saved only if at least
     * one message went out, so a cancel before any send writes nothing.
     */
    private final void close(boolean paid) {
        MainCanvas.restoreScreen();
        MainCanvas.playBgm();
        if (listener != null) {
            if (paid) {
                listener.onValueChanged(point);
            } else {
                listener.onValueCleared(point);
            }
        }
        if (changed) {
            GameScreen.saveSettings();
        }
    }

    public final boolean onEnter(int step) {
        return true;
    }

    public final void update() {
        // Only while a request is pending does each frame drive the task.
        if (sending && task != null) {
            task.finish();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(DrawUtil.font);
        // Rows are spaced font height plus 2, starting at y 40.
        int lineHeight = DrawUtil.font.getHeight() + 2;
        GameScreen.transitionEffects.drawPlainPanel(g, 10, 30, 220, 240);
        g.setColor(DrawUtil.textColor);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 20, 40 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // While sending, only the status line is drawn and no soft keys appear, matching
        // handleKey, which ignores keys in this state.
        if (sending) {
            g.setColor(0xFFCC00);
            g.drawString("短信发送中，请稍候...", 120, 250, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        if (task != null && total > 0) {
            MainCanvas.drawSoftKey(g, 0, true);
        }
        MainCanvas.drawSoftKey(g, 1, false);
    }

    /**
     * 左软键或确认键发送下一条；右软键取消（未付费）。发送中不响应按键。
     */
    public final boolean handleKey(int key) {
        if (sending) {
            return true;
        }
        switch (key) {
            case 17:
            case 19:
                if (task == null || total <= 0) {
                    return true;
                }
                // The flag is raised before the request so paint and handleKey treat the screen as
                // busy from here; selectItem clears it.
                sending = true;
                task.request(point);
                break;
            case 18:
                close(false);
                break;
        }
        // Every key is reported as consumed, including unknown ones.
        return true;
    }

    public final void handleKeyUp(int key) {
    }

    public final boolean onKeyHold(int key) {
        return true;
    }

    public final void release() {
        lines = null;
    }
}
