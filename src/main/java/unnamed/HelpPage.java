/*
 * Shows help or about text in a paged text view inside a plain panel. The text is read once from
 * /res/data/help.txt into two static line arrays shared by every page, split on CRLF between the
 * help/endHelp and about/endAbout markers. showPage picks the lines, paintHelp draws panel, text
 * and a soft key, and handleKey passes keys to the view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HelpPage {

    private int width;
    private int height;
    private int x;
    private int y;
    private PagedMenu textView;
    private static final int TYPE_HELP = 1;
    private static String[] helpLines;
    private static String[] aboutLines;

    public HelpPage(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        textView = new PagedMenu();
        textView.setBounds(x, y, width, height);
        textView.alignment = 0;
    }

    /**
     * Returns at once after a successful load; an error before the split leaves helpLines null, so
     * the next showPage tries again.
     */
    public static final void loadHelpText() {
        if (helpLines != null) {
            return;
        }
        try {
            TextFile data
                    = TextFile.open("/res/data/help.txt");
            String content
                    = data.content.toString();
            String help = TextFile.extractSection(content, "help", "endHelp");
            String about
                    = TextFile.extractSection(content, "about", "endAbout");
            helpLines = DrawUtil.splitText(help, "\r\n");
            aboutLines
                    = DrawUtil.splitText(about, "\r\n");
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Type 1 shows the help lines; any other value shows the about lines.
     */
    public final void showPage(int type) {
        if (helpLines == null) {
            loadHelpText();
        }
        String[] lines = null;
        switch (type) {
            case TYPE_HELP:
                lines = helpLines;
                break;
            default:
                lines = aboutLines;
                break;
        }
        textView.setItems(lines);
    }

    public final void paintHelp(Graphics g) {
        GameScreen.transitionEffects.drawPlainPanel(g, x, y, width,
                height);
        textView.paint(g);
        MainCanvas.drawSoftKey(g, 1, false);
    }

    /**
     * After this the page has no text view, so it cannot be shown, painted or take keys again.
     */
    public final void release() {
        textView = null;
        System.gc();
    }

    public final int handleKey(int dir) {
        return textView.handleKey(dir);
    }
}
