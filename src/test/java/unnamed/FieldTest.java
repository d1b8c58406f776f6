package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On map 1: walls block the walk, the camera follows, jumps and double jumps fall back, floors carry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * Shared across the methods, which run in name order: a_ starts the game and each later test
     * goes on from where the player stands.
     */
    static GameWorld w;
    static MainCanvas c;
    static PlayerActor p;

    /** Presses the keys (the later ones once in the air) and returns the highest point (least y) before landing. */
    static int jump(int... keys) {
        int floor = p.getY();
        int top = floor;
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                // Each later key waits until the player is more than 24 px above the floor, so it
                // counts as a jump in the air and not a new one from the ground.
                assertTrue(waitUntil(() -> p.getY() < floor - 24, 2000));
            }
            c.keyPressed(keys[i]);
            c.keyReleased(keys[i]);
        }
        long end = System.currentTimeMillis() + 3000;
        // Top starts at the floor, so the loop cannot end before the player leaves the ground. It
        // then runs until the player is back down, or for 3 s.
        while (System.currentTimeMillis() < end && (top == floor || p.getY() < floor)) {
            top = Math.min(top, p.getY());
            sleep(5);
        }
        // Landed once the landing action is over (a jump pressed during it counts as the second).
        assertTrue(waitUntil(() -> p.actionState == 0, 2000));
        return top;
    }

    @Test
    public void a_theWallStopsTheWalkAndTheCameraFollows() {
        w = play();
        c = start();
        p = w.player;
        c.keyPressed(RIGHT);
        assertTrue(waitUntil(() -> p.getX() > 180, 5000));
        sleep(800);
        int x = p.getX();
        sleep(300);
        c.keyReleased(RIGHT);
        assertEquals(x, p.getX());
        assertTrue(x > 200 && x < 224); // the wall is column 14 (x 224..239)
        // 120 is half of the 240 px screen width the harness starts the device with.
        assertEquals(120, x + w.renderer.getOffsetX()); // kept in the middle of the screen
    }

    @Test
    public void b_aDoubleJumpGoesHigherAndBothLandOnTheFloor() {
        int floor = p.getY();
        int single = jump(UP);
        assertEquals(floor, p.getY());
        int twice = jump(UP, UP);
        assertEquals(floor, p.getY());
        // Each jump must rise more than one 16 px cell: the single above the floor, and the double
        // above the single.
        assertTrue(single < floor - 16);
        assertTrue(twice < single - 16);
    }

    @Test
    public void c_aJumpRightOverTheWallLandsOnThePlatform() {
        c.keyPressed('3');
        c.keyReleased('3');
        // The platform is row 14 over columns 16-20: feet at 13 * 16 + 8.
        assertTrue(waitUntil(() -> p.getY() == 216 && p.getX() > 256, 3000));
        sleep(500);
        assertEquals(216, p.getY());
    }
}
