package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hut saves on entry; new game over a save asks first; continue brings the save back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
    /**
     * Shared by all four tests, which run in name order: each goes on from the game state the one
     * before it left.
     */
    static GameWorld w;
    static MainCanvas c;
    static int money, potions;

    /**
     * Holds LEFT until the map id changes. The wait's result goes unchecked, so a map that never
     * comes fails at the assertNotNull on enter's result.
     */
    static void walkLeftTo(int mapId) {
        c.keyPressed(LEFT);
        waitUntil(() -> GameWorld.currentMapId == mapId, 20000);
        c.keyReleased(LEFT);
        w = enter(w, mapId);
        assertNotNull(w);
    }

    @Test
    public void a_houseTakesThePlayerToTheHutWhichSaves() {
        w = play();
        c = start();
        assertFalse(GameScreen.saveOk);
        // What play changes: level, money, items, darling, a switch; the story is past its intro.
        PlayerActor.lastProfile.addLevels(3);
        GameScreen.itemStore.addMoney(1234);
        GameScreen.itemStore.addItem(1, 7);
        GameScreen.darlingId = 11;
        GameScreen.switches[5] = true;
        // Read after the additions, so test c checks against the amounts the hut saved rather than
        // fixed numbers.
        money = GameScreen.itemStore.money;
        potions = GameScreen.itemStore.getItemCount(1);
        walkLeftTo(100); // the left edge: a countdown, then `house`
        assertEquals(110, w.player.getX());
        assertTrue(GameScreen.saveOk);
    }

    @Test
    public void b_newGameOverTheSaveAsksAndNoKeepsTheMenu() {
        // The game menu's last entry (main menu), confirmed.
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        press(FIRE);
        assertTrue(waitUntil(() -> MainCanvas.currentScreen instanceof MenuScreen, 10000));
        MenuScreen menu = (MenuScreen) MainCanvas.currentScreen;
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, (int[]) field(menu, "entries"));
        press(FIRE);
        assertTrue(MainCanvas.overlayActive);
        Object[] lines = (Object[]) field(field(MainCanvas.class, "overlay"), "lines");
        assertEquals(GameMessages.newGameConfirm[0], String.join("", (String[]) lines));
        press(SOFT_RIGHT);
        assertSame(menu, MainCanvas.currentScreen);
        // Answering no must leave the play state in memory as it was.
        assertEquals(money, GameScreen.itemStore.money);
    }

    @Test
    public void c_continueBringsTheSavedStateToTheHut() {
        GameScreen.loadStage(); // all play state as a new game has it: nothing of the save left in memory
        // Second menu entry: continue. The expected level 4 is level 1 plus the 3 levels added in
        // test a.
        press(DOWN);
        press(FIRE);
        w = enter(null, 100);
        assertNotNull(w);
        // Level, money, potions, darling, switch 5, story event, stage 1 opened by the intro.
        assertEquals("4 " + money + " " + potions + " 11 true 1 true", PlayerActor.lastProfile.level + " " + GameScreen.itemStore.money + " "
                + GameScreen.itemStore.getItemCount(1) + " " + GameScreen.darlingId + " " + GameScreen.switches[5] + " "
                + EventScriptRunner.eventId + " " + GameScreen.isFlagSet(1));
    }

    @Test
    public void d_mapTakesThePlayerFromTheHutToTheStage() {
        walkLeftTo(1);
        // Needs the hut that test c loaded. The stage spawn it expects is the one WorldMapTest
        // also checks.
        assertEquals("120 280", w.player.getX() + " " + w.player.getY());
    }
}
