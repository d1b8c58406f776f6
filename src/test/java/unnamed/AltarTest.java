/*
 * JUnit runs these tests in name order, and b_ reuses the hut world that a_ stores in a static
 * field. a_ walks onto the altar, checks that a summon without enough gems is refused, then
 * summons and upgrades the darling with key 11. b_ opens the merchant's trade and sells item 4. It
 * also checks that the gems are kept and not offered for sale.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hut's altar (`ui 16`) summons and upgrades a darling for its gems; the merchant's trade (`ui 18`) sells, but no gems. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AltarTest {
    static GameWorld hut;

    static Object panel(String name) {
        // Reads a private field of the world's actionPanel through the harness's reflection
        // helper.
        return Harness.field(Harness.field(hut, "actionPanel"), name);
    }

    static int gems() {
        return GameScreen.itemStore.getItemById(13).count;
    }

    @Test
    public void a_altarSummonsForGemsAndUpgrades() {
        GameWorld stage = Harness.play();
        GameWorld.enterDefaultMap();
        // The new scene must differ from the starting stage and accept input before the hut can be
        // used.
        assertTrue(Harness.waitUntil(() -> MainCanvas.game.currentScene != stage
                && MainCanvas.game.currentScene.canInteract(), 20000));
        hut = MainCanvas.game.currentScene;
        hut.player.moveTo(440, 312, true); // onto the altar
        assertTrue(Harness.waitUntil(() -> (Byte) panel("state") == 16 && !hut.uiController.isWaitingForKey(), 5000));
        Harness.press(Harness.RIGHT); // 水灵 (11), summoned with 10 blue gems (13)
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(GameMessages.gemShortage[0], Harness.overlayText());
        // A refused summon leaves key 11 at 0.
        assertEquals(0, GameScreen.getKeyValue(11));
        Harness.press(Harness.FIRE);
        // 11 gems: the summon takes 10 and leaves 1, and the upgrade takes that 1 and leaves 0.
        GameScreen.itemStore.addItem(13, 11);
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(GameMessages.summonSuccess[0], Harness.overlayText());
        assertEquals(1, GameScreen.getKeyValue(11));
        assertEquals(1, gems());
        Harness.press(Harness.FIRE);
        Harness.press(Harness.SOFT_LEFT); // upgrading to level 2 costs 1 gem
        assertEquals(2, GameScreen.getKeyValue(11));
        assertEquals(0, gems());
        Harness.press(Harness.FIRE);
        // SOFT_RIGHT closes the panel, after which the hut takes input again.
        Harness.press(Harness.SOFT_RIGHT);
        assertTrue(Harness.waitUntil(hut::canInteract, 5000));
    }

    @Test
    public void b_tradeSellsAtTheItemsPriceAndNoGem() {
        // Gems are added so the test can show that selling leaves their count at 3.
        GameScreen.itemStore.addItem(13, 3);
        GameScreen.itemStore.addItem(4, 3);
        int money = GameScreen.itemStore.money;
        hut.player.moveTo(350, 312, true); // beside the merchant: his talk ends in `ui 18`
        // FIRE is pressed repeatedly to step through the merchant's talk until the panel reaches
        // state 18.
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.FIRE);
            return (Byte) panel("state") == 18;
        }, 10000));
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals((byte) 6, panel("state"));
        Harness.press(Harness.FIRE);
        for (int i = 0; i < 4; i++) {
            // Four presses on only 3 owned items test that the amount is capped at the owned
            // count.
            Harness.press(Harness.RIGHT); // stops at the 3 owned
        }
        Harness.press(Harness.FIRE);
        assertEquals(GameMessages.sellSuccess[0], Harness.overlayText());
        assertEquals(0, GameScreen.itemStore.getItemById(4).count);
        // Selling 3 items at 40 each adds 120.
        assertEquals(money + 3 * 40, GameScreen.itemStore.money);
        assertEquals(3, gems());
        assertEquals(null, ((ItemGridPanel) panel("itemGrid")).items); // gems are not for sale
    }
}
