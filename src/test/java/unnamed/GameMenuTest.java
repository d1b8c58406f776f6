/*
 * Checks the left soft key's game menu in two tests that JUnit runs in name order and that share
 * one world, set by the first. The first test refuses the mall, then buys HP potions in the shop
 * with enough money and with too little, and backs out to the menu. The second picks the return to
 * map 100 from that still-open menu, declines once and then accepts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu (left soft key): the mall's gate, the shop, back to the hut. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    static GameWorld w;

    /**
     * Needs w, so it only works once the first test has called play.
     */
    static Object panel(String name) {
        return Harness.field(Harness.field(w, "actionPanel"), name);
    }

    @Test
    public void a_shopBuysWithMoneyAndSaysShortageWithout() {
        w = Harness.play();
        Harness.press(Harness.SOFT_LEFT);
        assertEquals((byte) 11, panel("state"));
        Harness.press(Harness.FIRE); // the mall opens only once the game is activated
        assertEquals("功能尚未开启！", Harness.overlayText());
        Harness.press(Harness.FIRE);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals((byte) 7, panel("state"));
        ItemStore store = GameScreen.itemStore;
        int money = store.money;
        Harness.press(Harness.FIRE); // the first row: the HP potion at 50
        // The two RIGHT steps set the quantity; the asserts fix the result at two potions for 100,
        // at 50 each, so none were held before.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals(money - 100, store.money);
        assertEquals(2, store.getItemById(1).count);
        assertEquals(GameMessages.buySuccess[0], Harness.overlayText());
        Harness.press(Harness.FIRE);
        // At 30, below the 50 price, no potion can be paid for, so money and count must stay as
        // they were.
        store.money = 30;
        Harness.press(Harness.FIRE);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals(GameMessages.goldShortage, Harness.overlayText());
        assertEquals(30, store.money);
        assertEquals(2, store.getItemById(1).count);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.SOFT_RIGHT); // the quantity dialog
        Harness.press(Harness.SOFT_RIGHT); // the shop, back to the game menu
        assertEquals((byte) 11, panel("state"));
    }

    @Test
    public void b_backToTheHutAsksFirstAndSaves() {
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertTrue(MainCanvas.overlayActive);
        Harness.press(Harness.SOFT_RIGHT); // no
        // Declining leaves map 1 loaded.
        assertEquals(1, GameWorld.currentMapId);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.SOFT_LEFT); // yes
        // Requiring a new scene object that takes input makes sure the hut has really loaded, not
        // only that the map id changed.
        assertTrue(Harness.waitUntil(() -> GameWorld.currentMapId == 100 && MainCanvas.game.currentScene != w
                && MainCanvas.game.currentScene.canInteract(), 20000));
        assertTrue(GameScreen.saveOk);
    }
}
