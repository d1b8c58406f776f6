package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hut's guide opens the world map; points move, locked ones (stage 2 unpaid) show their label, open ones are entered. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {
    /**
     * Shared by the tests, which run in name order.
     */
    static GameWorld w;
    static MainCanvas c;

    static byte sceneState() {
        return (Byte) field(w, "sceneState");
    }

    static int point() {
        return (Integer) field(w, "selectedIndex");
    }

    /** Fire at the guide: "save?" no, then his talk, which ends in wordMap 0. */
    static void askTheGuide() {
        press(FIRE);
        assertTrue(MainCanvas.overlayActive);
        press(SOFT_RIGHT);
        // Fire advances the guide's talk. The loop stops once sceneState is 4, the value the later
        // tests expect while the map is shown.
        assertTrue(waitUntil(() -> {
            press(FIRE);
            return sceneState() == 4;
        }, 5000));
    }

    @Test
    public void a_theGuideOpensTheMapAndStageTwoStaysLockedUnpaid() {
        w = play();
        c = start();
        c.keyPressed(LEFT);
        // The wait's result goes unchecked; a wrong map shows up in the checks that follow.
        waitUntil(() -> GameWorld.currentMapId == 100, 20000);
        c.keyReleased(LEFT);
        w = enter(w, 100);
        c.keyPressed(RIGHT); // to the guide at x 168
        assertTrue(waitUntil(() -> w.player.getX() >= 150, 3000));
        c.keyReleased(RIGHT);
        // Stage 2's flag stays off because this run never pays.
        assertFalse(GameScreen.isFlagSet(2));
        askTheGuide();
        assertEquals(0, point());
        assertFalse(GameScreen.isFlagSet(2));
    }

    @Test
    public void b_upAndDownMoveALockedPointShowsItsLabelRightSoftKeyGoesBack() {
        press(UP);
        // Eight points, indices 0 to 7.
        assertEquals(7, point()); // up from the first point wraps to the last
        press(DOWN);
        assertEquals(0, point());
        press(DOWN);
        // Two steps down from 0 reach index 2, stage 2.
        press(DOWN);
        press(FIRE); // stage 2, locked until the game is activated
        assertTrue(MainCanvas.overlayActive);
        assertEquals("第二关尚未开启", overlayText());
        press(FIRE);
        assertEquals(4, sceneState());
        // The locked point leaves the player on the hut map.
        assertEquals(100, GameWorld.currentMapId);
        press(SOFT_RIGHT); // back to the hut
        assertEquals(1, sceneState());
    }

    @Test
    public void c_fireOnAnOpenPointEntersItsStage() {
        askTheGuide();
        press(DOWN); // stage 1, opened by the start script
        press(FIRE);
        w = enter(w, 1);
        assertNotNull(w);
        // The same spawn that SaveContinueTest reaches by walking.
        assertEquals("120 280", w.player.getX() + " " + w.player.getY());
    }
}
