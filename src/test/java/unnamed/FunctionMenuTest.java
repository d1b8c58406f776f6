/*
 * Drives free play through the right soft key's function menu, pressing keys through Harness and
 * reading the private panel state by reflection. Darling 11 is marked summoned through
 * GameScreen's key values. The test picks another darling first and expects a dialog and no
 * change, then picks darling 11 and checks that it becomes the active skill and follows the player
 * walking right.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The function menu (right soft key) switches the darling, only to a summoned one, and the new one follows. */
public class FunctionMenuTest {
    @Test
    public void switchesOnlyToASummonedDarlingWhichThenFollows() {
        GameWorld w = Harness.play();
        GameScreen.setKeyValue(11, 1); // 水灵 summoned at the altar; 木灵 (14) is not
        Harness.press(Harness.SOFT_RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals((byte) 17, Harness.field(Harness.field(w, "actionPanel"), "state"));
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SOFT_LEFT);
        assertTrue(MainCanvas.overlayActive); // 尚未召唤
        // The refused pick leaves darling 9 active, the one a new game starts with.
        assertEquals(9, w.player.activeSkill.darlingId);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.SOFT_LEFT);
        assertTrue(Harness.waitUntil(() -> w.player.activeSkill.darlingId == 11 && w.canInteract(), 5000));
        assertEquals(11, GameScreen.darlingId);
        SkillScreen darling = w.player.activeSkill;
        int x = darling.getX(), px = w.player.getX();
        com.MainMIDlet.midlet.game.keyPressed(Harness.RIGHT);
        assertTrue(Harness.waitUntil(() -> w.player.getX() >= px + 80, 10000));
        com.MainMIDlet.midlet.game.keyReleased(Harness.RIGHT);
        // Moving at least 60 px and ending within 40 px of the player shows the darling follows
        // rather than staying put.
        assertTrue(Harness.waitUntil(() -> darling.getX() >= x + 60 && Math.abs(darling.getX() - w.player.getX()) < 40, 5000));
    }
}
