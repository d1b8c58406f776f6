package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On map 1: the falling-rock trap (TimedActor, gear 2) and the stone door (ZoneActor, gear 1). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GearTest {
    /**
     * Shared: b_ runs on the world a_ started, with the trap already reset.
     */
    static GameWorld w;

    /**
     * Holds a key for ms, then leaves 100 ms for the release to take effect before positions are
     * read.
     */
    static void hold(int key, long ms) {
        canvas().keyPressed(key);
        Harness.sleep(ms);
        canvas().keyReleased(key);
        Harness.sleep(100);
    }

    static MainCanvas canvas() {
        return com.MainMIDlet.midlet.game;
    }

    @Test
    public void a_trapFallsOnThePlayerHurtsHidesAndComesBack() {
        w = Harness.play();
        Actor trap = w.findGear(2);
        PlayerStats s = w.player.stats;
        int hp = s.getHpValue();
        // This puts the player at the trap's x on the floor, under the falling rock.
        w.player.moveTo(trap.getX(), 280, true);
        // Only a hit stops the rock in mid-fall (checkTrigger); on its own it lands on the floor at y 280.
        assertTrue(Harness.waitUntil(() -> trap.mode == 2, 6000));
        assertTrue(trap.getY() < 280);
        assertTrue(hp - s.getHpValue() >= trap.damage);
        assertTrue(Harness.waitUntil(() -> trap.mode == 3 && !trap.body.visible && !trap.hasTarget(), 3000));
        assertTrue(Harness.waitUntil(() -> trap.mode == 0 && trap.body.visible, 5000));
        // When the rock comes back it rests at y 136, high above the 280 floor it falls to.
        assertEquals(136, trap.getY());
    }

    @Test
    public void b_doorBlocksUntilOpenGearAndClosesBehindOnCloseGear() {
        Actor door = w.findGear(1);
        GameScreen game = MainCanvas.game;
        // From x 540, to the left of the closed door, walking right must stop short of it.
        w.player.moveTo(540, 280, true);
        hold(Harness.RIGHT, 1000);
        assertTrue(w.player.getX() < door.getX());
        // The chief's script: talk, openGear 1, talk.
        w.player.moveTo(180, 280, true);
        Harness.press(Harness.FIRE);
        // FIRE is pressed on every poll to step the chief's dialogue until the door is opening.
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.FIRE);
            return door.mode == 3;
        }, 5000));
        // The script waits for the door: its next talk comes only once the door is open.
        assertSame(w.uiController, door.callback);
        // talking is private and is read through reflection.
        assertFalse((Boolean) Harness.field(game, "talking"));
        assertTrue(Harness.waitUntil(() -> door.mode == 1 && (Boolean) Harness.field(game, "talking"), 3000));
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.FIRE);
            return w.canInteract();
        }, 5000));
        w.player.moveTo(540, 280, true);
        // Past the door the trigger's closeGear 1 shuts it behind the player.
        hold(Harness.RIGHT, 1200);
        assertTrue(w.player.getX() > door.getX());
        assertTrue(Harness.waitUntil(() -> door.mode == 0 && (Boolean) Harness.field(game, "talking"), 3000));
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.FIRE);
            return w.canInteract();
        }, 5000));
        hold(Harness.LEFT, 1200);
        // Walking back left must stop at the shut door with the player still past it.
        assertTrue(w.player.getX() > door.getX());
    }
}
