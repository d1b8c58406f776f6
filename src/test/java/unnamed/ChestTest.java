package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The chest on map 1's platform (DialogScreen, switch 1) opens once, drops its items, and stays open. */
public class ChestTest {
    static GameWorld w;

    static DialogScreen chest() {
        // On map 1 the chest is the first entry of the world's effects.
        return (DialogScreen) ((Vector) Harness.field(w, "effects")).elementAt(0);
    }

    /** A newly loaded world of that map is in play. */
    static boolean ready(int map) {
        GameWorld s = MainCanvas.game.currentScene;
        // s != w keeps the world being replaced from passing as the newly loaded one.
        return GameWorld.currentMapId == map && MainCanvas.currentScreen == MainCanvas.game && s != null && s != w && s.isReady();
    }

    static void faceAndSwing(int key) {
        MainCanvas c = com.MainMIDlet.midlet.game;
        // A short press and release turns the player; the pauses let the turn and then the swing
        // finish before the next check.
        c.keyPressed(key);
        Harness.sleep(60);
        c.keyReleased(key);
        Harness.sleep(200);
        Harness.press(Harness.FIRE);
        Harness.sleep(600);
    }

    @Test
    public void chestOpensOnceToASwingFacingItAndStaysOpenAfterSaveAndContinue() {
        w = Harness.play();
        DialogScreen chest = chest();
        Vector items = (Vector) Harness.field(w, "uiItems");
        // The swing's box lies on the facing side: standing past the chest and facing away misses it.
        w.player.moveTo(chest.getX() + 14, 216, true);
        faceAndSwing(Harness.RIGHT);
        assertTrue(chest.isInitialState());
        assertEquals(0, items.size());
        w.player.moveTo(chest.getX() + 14, 216, true);
        faceAndSwing(Harness.LEFT);
        assertFalse(chest.isInitialState());
        assertTrue(GameScreen.switches[0]);
        // All three rows were dropped; none is dropped again.
        for (int i = 0; i < chest.items.length; i++) {
            // A row not in uiItems must already be hidden, so every row was dropped.
            assertTrue(items.contains(chest.items[i]) || !chest.items[i].body.visible);
        }
        int left = items.size();
        faceAndSwing(Harness.LEFT);
        // A second swing adds nothing; the count may only fall as drops are picked up.
        assertTrue(items.size() <= left);

        // The hut saves on entry; a fresh start (switches cleared) continues from the main menu.
        GameWorld.enterDefaultMap();
        assertTrue(Harness.waitUntil(() -> ready(100), 10000));
        MainCanvas.enterMainMenu(0);
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof MenuScreen, 10000));
        // Switches are cleared so an open chest after Continue (DOWN, FIRE) can only come from the
        // save.
        GameScreen.switches = new boolean[50];
        Harness.sleep(500);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> ready(100), 10000));
        w = MainCanvas.game.currentScene;
        GameWorld.startLevel(1, 120, 280, 3);
        assertTrue(Harness.waitUntil(() -> ready(1), 10000));
        w = MainCanvas.game.currentScene;
        assertTrue(Harness.waitUntil(() -> w.canInteract(), 5000));
        assertFalse(chest().isInitialState());
        w.player.moveTo(chest().getX() + 14, 216, true);
        faceAndSwing(Harness.LEFT);
        // An open chest drops nothing when struck again after loading.
        assertEquals(0, ((Vector) Harness.field(w, "uiItems")).size());
    }
}
