/*
 * Shows a logo and a vertical option list, moves the selection with keys and runs the chosen
 * action. entries maps visible rows to fixed action codes, so row indices shift by one when there
 * is no continue row. While helpPage is set, painting and keys go to it instead of the menu.
 * Starting a new game over an existing save first asks for confirmation through an overlay, and
 * the answer comes back in onValueChanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单：新游戏、继续游戏（有存档时）、音乐开关、帮助、关于、退出。
 */
public class MenuScreen implements GameCanvasHandler, ValueListener {
    // 菜单光标（4帧纵向排列），游戏内的菜单也用它画在选中行两侧
    public static Cursor cursor = new Cursor(DrawUtil.loadImage("/res/menu/cursor.png"), 4, 0, -1);

    static {
        cursor.speed = 150;
    }

    private static final int NEW_GAME = 0;
    private static final int CONTINUE = 1;
    private static final int MUSIC = 2;
    private static final int HELP = 3;
    private static final int ABOUT = 4;
    private static final int EXIT = 5;
    /**
     * Indexed by action code. The music slot is null because labels builds that text from the
     * current music state.
     */
    private static final String[] names = {"新游戏", "继续游戏", null, "帮助", "关于", "退出游戏"};
    // 菜单中心位置
    private static final int MENU_X = 120;
    private static final int MENU_Y = 215;

    private int[] entries;
    private int selected;
    private Image logoImage;
    // 显示帮助或关于页时不为 null
    private HelpPage helpPage;

    public MenuScreen(GameScreen game) {
    }

    public final boolean onEnter(int step) {
        logoImage = DrawUtil.loadImage("/res/menu/s2.png");
        // Rebuilt on each entry so that the continue row follows the current save state; the
        // selection goes back to the top row.
        entries = GameScreen.saveOk ? new int[]{NEW_GAME, CONTINUE, MUSIC, HELP, ABOUT, EXIT}
                : new int[]{NEW_GAME, MUSIC, HELP, ABOUT, EXIT};
        selected = 0;
        helpPage = null;
        return true;
    }

    private final String[] labels() {
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // Uses column 0 of the first musicOptions row when music is on, and column 1 when it
            // is off.
            labels[i] = entries[i] == MUSIC ? GameMessages.musicOptions[0][MainCanvas.musicOn ? 0 : 1]
                    : names[entries[i]];
        }
        return labels;
    }

    public final void paint(Graphics g) {
        g.setColor(DrawUtil.backColor);
        g.fillRect(0, 0, 240, 320);
        g.setFont(DrawUtil.font);
        if (helpPage != null) {
            helpPage.paintHelp(g);
            return;
        }
        if (logoImage != null) {
            g.drawImage(logoImage, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
        }
        String[] labels = labels();
        GameScreen.transitionEffects.drawOptionMenu(g, null, labels, MENU_X, MENU_Y, DrawUtil.textColor, selected);
        // 与 drawOptionMenu 相同的行布局，光标画在选中行两侧
        int maxWidth = 0;
        for (int i = 0; i < labels.length; i++) {
            maxWidth = Math.max(maxWidth, g.getFont().stringWidth(labels[i]));
        }
        int width = maxWidth + 20;
        int rowHeight = DrawUtil.lineHeight + 4;
        int x = MENU_X - (width >> 1);
        // The list is centred on MENU_Y. If lineHeight is 16, rowHeight is 20, and with 5 rows the
        // top row starts at 215 - 52 + 4 = 167; each further selected row adds 20.
        int y = MENU_Y - ((rowHeight * labels.length + 4) >> 1) + 4 + rowHeight * selected;
        // Centres the cursor vertically on the text line; the two copies sit 5 px outside the
        // row's padded width on each side.
        int cy = y + (DrawUtil.lineHeight - cursor.height) / 2;
        cursor.paint(g, x - cursor.width - 5, cy);
        cursor.paint(g, x + width + 5, cy);
        MainCanvas.drawSoftKey(g, 0, true);
    }

    public final boolean handleKey(int key) {
        if (helpPage != null) {
            // A result of -2 closes the page. Any other result keeps it open, and keys never reach
            // the menu while it is open.
            if (helpPage.handleKey(key) == -2) {
                helpPage.release();
                helpPage = null;
            }
            return true;
        }
        switch (key) {
            case 13:
                // Adding entries.length before the modulo keeps the index non-negative, so key 13
                // on row 0 wraps to the last row.
                selected = (selected + entries.length - 1) % entries.length;
                break;
            case 14:
                selected = (selected + 1) % entries.length;
                break;
            case 17:
            case 19:
                select(entries[selected]);
                break;
        }
        return true;
    }

    private final void select(int entry) {
        switch (entry) {
            case NEW_GAME:
                // 有存档时先确认，回复经 onValueChanged
                if (GameScreen.saveOk) {
                    MainCanvas.showOverlay(this, GameMessages.newGameConfirm, (byte) 4);
                } else {
                    startNewGame();
                }
                break;
            case CONTINUE:
                GameScreen.loadGame();
                // 存档读入的精灵表会覆盖设置里"全部精灵"给的条目，重新加上
                GameScreen.setAutoFight(GameScreen.autoFight);
                GameWorld.enterDefaultMap();
                break;
            case MUSIC:
                MainCanvas.musicOn = !MainCanvas.musicOn;
                if (MainCanvas.musicOn) {
                    MainCanvas.playBgm();
                } else {
                    MainCanvas.pauseBgm();
                }
                break;
            case HELP:
            case ABOUT:
                helpPage = new HelpPage(0, 0, 240, 320);
                helpPage.showPage(entry == HELP ? 1 : 2);
                break;
            case EXIT:
                MainCanvas.exitGame();
                break;
        }
    }

    private final void startNewGame() {
        GameScreen.loadStage();
        MainCanvas.enterGame();
    }

    public final void onValueChanged(int code, byte value) {
        // Only reply value 4 with code 0 starts a new game; any other reply leaves the menu as it
        // is.
        if (value == 4 && code == 0) {
            startNewGame();
        }
    }

    public final void update() {
    }

    public final void handleKeyUp(int key) {
    }

    public final boolean onKeyHold(int key) {
        return true;
    }

    public final void release() {
        // Dropping the logo and the page lets them be collected; onEnter loads the logo again next
        // time.
        logoImage = null;
        helpPage = null;
    }
}
