package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: with no save, the menu has no continue and new game starts, unasked, the stage /res/aaa.txt names. */
public class NewGameTest {
    @Test
    public void newGameStartsTheStageWithThePlayerAndDarlingOfAaaTxt() {
        Harness.start();
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.SOFT_LEFT);
            return MainCanvas.currentScreen instanceof MenuScreen;
        }, 20000));
        assertArrayEquals(new int[] {0, 2, 3, 4, 5}, (int[]) Harness.field(MainCanvas.currentScreen, "entries"));
        Harness.press(Harness.FIRE);
        assertFalse(MainCanvas.overlayActive);
        GameWorld w = Harness.enter(null, 1);
        assertNotNull(w);
        assertEquals(21, w.player.data.id);
        assertEquals(1, PlayerActor.lastProfile.level);
        assertEquals(9, GameScreen.darlingId);
        assertEquals(1, GameScreen.getKeyValue(9)); // darlingG
        assertEquals(3000, GameScreen.sceneManager.money);
        assertEquals(100, w.player.getX());
        // The story starts at event 0: the stage's start script runs.
        assertEquals(0, EventScriptRunner.eventId);
        assertTrue(Harness.waitUntil(() -> w.uiController.isWaitingForKey(), 5000));
    }
}
