package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.MainMIDlet;

/** Without a map: the help and about pages and the text laid out in them, the yes/no dialog the menu asks with, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static MenuScreen menu;

    @BeforeClass
    public static void toMenu() {
        assertTrue(Harness.toMenu());
        menu = (MenuScreen) MainCanvas.currentScreen;
    }

    /** The first line of the text shown (its characters), and the page index. */
    static String page() {
        Object view = field(field(menu, "helpPage"), "textView");
        Object first = ((Object[]) field(view, "entries"))[0];
        StringBuilder line = new StringBuilder();
        for (String c : (String[]) field(first, "rows")) {
            // Null rows are skipped, so only the characters shown are joined.
            line.append(c == null ? "" : c);
        }
        return line + " " + field(view, "pageIndex");
    }

    @Test
    public void a_helpPagesThroughTheHelpTextAndTheRightSoftKeyCloses() {
        // No save yet: new game, music, help, about, exit.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("【操作说明】 0", page());
        press(DOWN);
        assertEquals("【操作说明】 1", page());
        press(SOFT_RIGHT);
        assertNull(field(menu, "helpPage"));
        assertSame(menu, MainCanvas.currentScreen);
    }

    @Test
    public void b_aboutShowsTheAboutText() {
        // a_ left the cursor on help, so one DOWN reaches about.
        press(DOWN);
        press(FIRE);
        assertEquals("【关于】 0", page());
        press(SOFT_RIGHT);
        assertNull(field(menu, "helpPage"));
    }

    @Test
    public void c_dialogAnswersYesOrNoAndHoldsTheKeysMeanwhile() {
        Vector answers = new Vector();
        ValueListener l = (code, type) -> answers.addElement(code + "/" + type);
        String[] ask = {"确定吗？"};
        // The menu's own row, which keys must not move while the dialog is up.
        int selected = (Integer) field(menu, "selected");
        MainCanvas.showOverlay(l, ask, (byte) 4);
        press(DOWN); // moves to "no", not the menu's row
        assertEquals(selected, field(menu, "selected"));
        press(FIRE);
        MainCanvas.showOverlay(l, ask, (byte) 4);
        press(FIRE);
        MainCanvas.showOverlay(l, ask, (byte) 4);
        press(SOFT_RIGHT);
        MainCanvas.showOverlay(l, ask, (byte) 0); // a notice: either soft key is OK
        press(SOFT_RIGHT);
        // -1 is no and 0 is yes, each paired with the dialog type. The right soft key answers no
        // to a question, but OK (0) to a notice.
        assertEquals("[-1/4, 0/4, -1/4, 0/0]", answers.toString());
        assertFalse(MainCanvas.overlayActive);
        assertSame(menu, MainCanvas.currentScreen);
    }

    @Test
    public void d_exitEndsTheMidletButNotTheJvm() throws Exception {
        // The cursor is still on about from b_, so one DOWN reaches exit.
        press(DOWN);
        press(FIRE);
        // destroyed is private to MIDlet and is read through reflection.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // The emulator's launcher takes over from the destroyed MIDlet, and the game loop stops.
        assertTrue(waitUntil(() -> MIDletBridge.getCurrentMIDlet() != MainMIDlet.midlet, 5000));
        assertTrue((Boolean) destroyed.get(MainMIDlet.midlet));
        assertTrue(waitUntil(() -> !(Boolean) field(MainCanvas.class, "running"), 5000));
    }

    @Test
    public void e_textKeepsToItsArea() {
        // Rows of 8 with a gap of 2 in 28: three fit (3 * 10 - 2), not four.
        TextLayout[] pages = TextLayout.splitByChars(new String[] {"abcdef"}, 28, 8, 2, 0, 0);
        assertEquals(2, pages.length);
        assertEquals(3, ((String[]) field(pages[0], "rows")).length);
        // A box one pixel high takes the first line only: the last one is not drawn below it.
        Image image = Image.createImage(60, 100);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 60, 100);
        DrawUtil.drawText(g, "A\nB", 0, 0, 60, 1, 0, 0, 0);
        // Everything from one line height down must stay white.
        int h = 100 - DrawUtil.lineHeight;
        int[] below = new int[60 * h];
        image.getRGB(below, 0, 60, 0, DrawUtil.lineHeight, 60, h);
        for (int pixel : below) {
            // Masked to RGB, since getRGB puts alpha in the top byte.
            assertEquals(0xFFFFFF, pixel & 0xFFFFFF);
        }
    }
}
