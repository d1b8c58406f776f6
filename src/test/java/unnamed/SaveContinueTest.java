package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J11 and J2: the hut saves on entry; new game over a save asks first; continue brings the save back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
    static GameWorld w;
    static MainCanvas c;
    static int money, potions;

    static void walkLeftTo(int mapId) {
        c.keyPressed(Harness.LEFT);
        Harness.waitUntil(() -> GameWorld.currentMapId == mapId, 20000);
        c.keyReleased(Harness.LEFT);
        w = Harness.enter(w, mapId);
        assertNotNull(w);
    }

    @Test
    public void a_houseTakesThePlayerToTheHutWhichSaves() {
        w = Harness.play();
        c = Harness.start();
        assertFalse(GameScreen.saveOk);
        // What play changes: level, money, items, darling, a switch; the story is past its intro.
        PlayerActor.lastProfile.addLevels(3);
        GameScreen.sceneManager.addMoney(1234);
        GameScreen.sceneManager.useItem(1, 7);
        GameScreen.darlingId = 11;
        GameScreen.switches[5] = true;
        money = GameScreen.sceneManager.money;
        potions = GameScreen.sceneManager.getItemCount(1);
        walkLeftTo(100); // the left edge: a countdown, then `house`
        assertEquals(110, w.player.getX());
        assertTrue(GameScreen.saveOk);
    }

    @Test
    public void b_newGameOverTheSaveAsksAndNoKeepsTheMenu() {
        // The game menu's last entry (main menu), confirmed.
        Harness.press(Harness.SOFT_LEFT);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof MenuScreen, 10000));
        MenuScreen menu = (MenuScreen) MainCanvas.currentScreen;
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, (int[]) Harness.field(menu, "entries"));
        Harness.press(Harness.FIRE);
        assertTrue(MainCanvas.overlayActive);
        Object[] lines = (Object[]) Harness.field(Harness.field(MainCanvas.class, "overlay"), "lines");
        assertEquals(GameMessages.newGameConfirm[0], String.join("", (String[]) lines));
        Harness.press(Harness.SOFT_RIGHT);
        assertFalse(MainCanvas.overlayActive);
        assertSame(menu, MainCanvas.currentScreen);
        assertEquals(money, GameScreen.sceneManager.money);
    }

    @Test
    public void c_continueBringsTheSavedStateToTheHut() {
        GameScreen.loadStage(); // all play state as a new game has it: nothing of the save left in memory
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        w = Harness.enter(null, 100);
        assertNotNull(w);
        assertEquals(4, PlayerActor.lastProfile.level);
        assertEquals(money, GameScreen.sceneManager.money);
        assertEquals(potions, GameScreen.sceneManager.getItemCount(1));
        assertEquals(11, GameScreen.darlingId);
        assertTrue(GameScreen.switches[5]);
        assertEquals(1, EventScriptRunner.eventId);
        assertTrue(GameScreen.isFlagSet(1)); // opened by the intro
    }

    @Test
    public void d_mapTakesThePlayerFromTheHutToTheStage() {
        walkLeftTo(1);
        assertEquals(120, w.player.getX());
        assertEquals(280, w.player.getY());
    }
}
