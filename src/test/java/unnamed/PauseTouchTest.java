package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Taps on the HUD and the bottom corners; hiding the game pauses it until the left soft key or a corner tap. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTouchTest {
    /**
     * Shared: b_ pauses the world a_ left in free play.
     */
    static GameWorld w;
    static MainCanvas c;

    static void tap(int x, int y) {
        c.pointerPressed(x, y);
        c.pointerReleased(x, y);
        // 200 ms for the game loop to act on the tap before anything is read.
        Harness.sleep(200);
    }

    static int mpPotions() {
        return GameScreen.itemStore.getItemById(2).count;
    }

    @Test
    public void a_tapsOnTheHudAndTheCornersActAsTheirKeys() {
        w = Harness.play();
        c = com.MainMIDlet.midlet.game;
        PlayerStats s = w.player.stats;
        GameScreen.itemStore.addItem(2, 1);
        // Half the MP is taken, so the potion has room to raise it.
        w.player.onMpChange(-s.getMaxMp() / 2);
        int mp = s.getMp();
        tap(187, 50); // the MP potion button (170,35 35x30), as '#'
        assertEquals(0, mpPotions());
        assertTrue(s.getMp() > mp);
        tap(10, 300); // the left soft key: the game menu
        assertTrue(w.busy);
        // With a menu open the button takes the tap but does nothing, and the tap goes no further.
        GameScreen.itemStore.addItem(2, 1);
        tap(187, 50);
        assertEquals(1, mpPotions());
        assertTrue(w.busy);
        tap(230, 300); // the right soft key closes the menu ...
        assertFalse(w.busy);
        tap(230, 300); // ... and in play opens the function menu
        assertTrue(w.busy);
        Harness.press(Harness.SOFT_RIGHT);
        assertTrue(w.canInteract());
    }

    @Test
    public void b_hidingTheGamePausesItUntilLeftSoftKeyOrBottomLeftTap() {
        c.hideNotify();
        assertTrue(MainCanvas.paused);
        Harness.sleep(100); // a frame already under way when the game was hidden still ends
        long t = GameClock.getTime();
        Harness.sleep(300);
        // Time stands still while paused.
        assertEquals(t, GameClock.getTime());
        // The pause screen: black, with its text and "继续" in the bottom-left corner, no HUD.
        Image img = Image.createImage(240, 320);
        c.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        int lit = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0) {
                // Every lit pixel must be below row 140, so the top of the screen, where the HUD
                // sits, stays black.
                assertTrue(i / 240 > 140);
                // This counts lit pixels in the bottom-left corner: rows past 280 and the first 40
                // columns.
                lit += i / 240 > 280 && i % 240 < 40 ? 1 : 0;
            }
        }
        assertTrue(lit > 0);
        // FIRE, the right soft key, a tap mid-screen and one in the bottom-right corner must all
        // leave the game paused.
        Harness.press(Harness.FIRE);
        Harness.press(Harness.SOFT_RIGHT);
        tap(120, 160);
        tap(230, 300);
        assertTrue(MainCanvas.paused);
        Harness.press(Harness.SOFT_LEFT);
        assertFalse(MainCanvas.paused);
        assertTrue(Harness.waitUntil(() -> GameClock.getTime() > t, 2000));
        // The emulator's iconify and restore: still paused until the player resumes.
        com.MainMIDlet.midlet.pauseApp();
        com.MainMIDlet.midlet.startApp();
        assertTrue(MainCanvas.paused);
        tap(10, 300);
        assertFalse(MainCanvas.paused);
        // Resuming opens no menu, although the same tap in play opens the game menu (a_).
        assertFalse(w.busy);
    }
}
