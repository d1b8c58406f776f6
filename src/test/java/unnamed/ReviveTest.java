package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first revive is free, the next goes to the SMS payment, and unpaid it ends in the main menu. */
public class ReviveTest {
    static void dieAndAnswerYes(PlayerActor p) {
        // Damage of the full max HP kills from any HP.
        p.applyDamage(-p.stats.getMaxHp(), false);
        assertTrue("the revive question", Harness.waitUntil(() -> MainCanvas.overlayActive && p.state == 9, 8000));
        Harness.press(Harness.SOFT_LEFT);
    }

    @Test
    public void freeReviveThenUnpaidPaidOneEndsInTheMainMenu() {
        GameWorld w = Harness.play();
        PlayerActor p = w.player;
        // The revive flag is static and stays set, so both revives are checked in one method.
        assertTrue(!GameScreen.reviveUsed);
        dieAndAnswerYes(p);
        assertTrue(GameScreen.reviveUsed);
        assertEquals(p.stats.getMaxHp(), p.stats.getHpValue());
        assertTrue("5 s invincible", p.dead);
        assertTrue(MainCanvas.currentScreen instanceof GameScreen);
        dieAndAnswerYes(p);
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof NoteScene, 3000));
        // HP stays 0 while the payment screen is up.
        assertEquals(0, p.stats.getHpValue());
        Harness.press(Harness.SOFT_LEFT); // send: the phone answers unpaid
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof MenuScreen, 8000));
        assertEquals(0, p.stats.getHpValue());
    }
}
