/*
 * Draws a modal yes/no or OK box over the current screen and reports the choice to a listener.
 * init wraps the message into lines and resets the selection to yes. paint sizes and centres a
 * panel from the line count, and handleKey moves the selection or closes. The static wrap is the
 * line breaker that NoteScene also uses.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 系统对话框（覆盖层）。类型 0 只有"确定"；其他类型为"是/否"。
 * 关闭时先 MainCanvas.hideOverlay()，再 listener.onValueChanged(选择, 类型)：0 为是/确定，-1 为否。
 */
public class OptionDialog {
    public ValueListener listener;
    private byte type;
    private String[] lines;
    // 当前选中：0 是/确定，1 否
    private int choice;
    private static final int WIDTH = 200;

    public final void init(byte type, String[] message) {
        this.type = type;
        Vector rows = new Vector();
        // A null message or null entries add no rows, giving a panel with only the button row.
        if (message != null) {
            for (int i = 0; i < message.length; i++) {
                if (message[i] != null) {
                    // 180 px of text leaves the 10 px inset used by paint on each side of the 200
                    // px panel.
                    wrap(message[i], DrawUtil.font, WIDTH - 20, rows);
                }
            }
        }
        lines = new String[rows.size()];
        rows.copyInto(lines);
        choice = 0;
    }

    public final void paint(Graphics g) {
        Font font = DrawUtil.font;
        g.setFont(font);
        int lineHeight = font.getHeight() + 2;
        // One extra row is reserved for the buttons. For example, 3 lines with font height 14 give
        // lineHeight 16, height (3+1)*16+30 = 94 and y = (320-94)>>1 = 113.
        int height = (lines.length + 1) * lineHeight + 30;
        int x = (240 - WIDTH) >> 1;
        int y = (320 - height) >> 1;
        GameScreen.transitionEffects.drawPlainPanel(g, x, y, WIDTH, height);
        g.setColor(DrawUtil.textColor);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 10, y + 10 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The button row sits 10 px above the panel's bottom edge.
        int buttonY = y + height - 10 - lineHeight;
        if (type == 0) {
            g.setColor(0xFFCC00);
            g.drawString("确定", 120, buttonY, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(choice == 0 ? 0xFFCC00 : DrawUtil.textColor);
            g.drawString("是", x + WIDTH / 4, buttonY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(choice == 1 ? 0xFFCC00 : DrawUtil.textColor);
            g.drawString("否", x + WIDTH * 3 / 4, buttonY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 13-16 切换是/否，19 确认当前选择，17 为是/确定，18 为否（类型 0 时也是确定）。
     */
    public final void handleKey(int key) {
        switch (key) {
            case 13:
            case 15:
                choice = 0;
                break;
            case 14:
            case 16:
                // A type 0 dialog keeps choice at 0, so key 19 always confirms it.
                if (type != 0) {
                    choice = 1;
                }
                break;
            case 19:
                // Choice 0 is reported as 0 and choice 1 as -1.
                close(choice == 0 ? 0 : -1);
                break;
            case 17:
                close(0);
                break;
            case 18:
                close(type == 0 ? 0 : -1);
                break;
        }
    }

    /**
     * The overlay is hidden before the listener is told; with no listener the dialog just closes.
     */
    private final void close(int result) {
        MainCanvas.hideOverlay();
        if (listener != null) {
            listener.onValueChanged(result, type);
        }
    }

    /**
     * 按像素宽度逐字折行，追加到 rows；'\n' 强制换行。
     */
    public static final void wrap(String text, Font font, int width, Vector rows) {
        int i;
        // Each break index above zero cuts off one row; a '\n' just before the break is dropped
        // from that row. The loop ends when the index is zero or less, and the remainder is always
        // appended, so empty text still gives one empty row.
        while ((i = TextLayout.findWrapIndex(text, font, width)) > 0) {
            rows.addElement(text.substring(0, text.charAt(i - 1) == '\n' ? i - 1 : i));
            text = text.substring(i);
        }
        rows.addElement(text);
    }
}
