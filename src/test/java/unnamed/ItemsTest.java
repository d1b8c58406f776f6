package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The HUD's HP and MP potion buttons (on their own, by key, by touch) and an item used from the bag. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    /**
     * Shared: b_ goes on with the potions a_ used up.
     */
    static GameWorld w;

    static int count(int id) {
        return GameScreen.itemStore.getItemById(id).count;
    }

    @Test
    public void a_potionsHealAndAreCountedDown() {
        w = Harness.play();
        PlayerStats s = w.player.stats;
        // The counts asserted below mean a new game holds no item 1 or 2.
        GameScreen.itemStore.addItem(1, 3);
        GameScreen.itemStore.addItem(2, 2);
        Harness.press(42); // '*' with HP full: nothing is used
        assertEquals(3, count(1));
        int max = s.getMaxHp();
        // A negative amount takes HP away. Falling under half makes the potion get used with no
        // key pressed.
        w.player.applyDamage(-max * 6 / 10, false); // under half: pressed on its own
        assertEquals(2, count(1));
        // One potion heals 50 + max / 5. With max 1000: 400 left, plus 50 and 200, gives 650.
        assertEquals(max * 4 / 10 + 50 + max / 5, s.getHpValue());
        Harness.press(42);
        assertEquals(1, count(1));
        // A second potion adds the same again. With max 1000: 400 + 100 + 400 = 900, capped at
        // max.
        assertEquals(Math.min(max, max * 4 / 10 + 100 + max * 2 / 5), s.getHpValue());
        w.player.applyDamage(-100, false);
        com.MainMIDlet.midlet.game.pointerPressed(185, 20); // the HP button's place on the HUD
        com.MainMIDlet.midlet.game.pointerReleased(185, 20);
        assertEquals(0, count(1));
        // After 100 more damage, the last potion fills HP back to max.
        assertEquals(max, s.getHpValue());
        int maxMp = s.getMaxMp();
        w.player.onMpChange(-maxMp * 7 / 10); // MP under a third
        assertEquals(1, count(2));
        // MP works the same way with 30 + maxMp / 5. With maxMp 100: 30 left, then 30 + 30 + 20 =
        // 80.
        assertEquals(maxMp * 3 / 10 + 30 + maxMp / 5, s.getMp());
        Harness.press(35); // '#'
        assertEquals(0, count(2));
    }

    @Test
    public void b_bagUsesOnlyItsUsableItem() {
        PlayerStats s = w.player.stats;
        GameScreen.itemStore.addItem(1, 1);
        GameScreen.itemStore.addItem(4, 1); // red potion: heals 100 from the bag
        w.player.applyDamage(-150, false);
        int hp = s.getHpValue();
        Harness.press(Harness.SOFT_RIGHT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals((byte) 1, Harness.field(Harness.field(w, "actionPanel"), "state"));
        Harness.press(Harness.UP); // the top row of the only page: the cursor stays
        Harness.press(Harness.FIRE); // the HP potion is not used from the bag
        assertEquals(1, count(1));
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals(0, count(4));
        // Exactly 100: the 150 taken leaves room for the full heal.
        assertEquals(hp + 100, s.getHpValue());
        Harness.press(Harness.SOFT_RIGHT);
        Harness.press(Harness.SOFT_RIGHT);
        assertTrue(w.canInteract());
    }
}
