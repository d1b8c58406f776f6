package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The stage's start script (talks, a tip whose answer an if reads, a key prompt, camera moves,
 * a shake and an effect); the activation point of the story, unpaid and then paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Null until the game screen exists, so wait conditions can poll before it is made.
     */
    static GameWorld world() {
        return MainCanvas.game == null ? null : MainCanvas.game.currentScene;
    }

    static boolean talking() {
        // Reads a private field; the cast needs it to be a boolean.
        return (Boolean) Harness.field(MainCanvas.game, "talking");
    }

    /** From the start command through the music prompt and the menu's new game to the start script's first talk. */
    static GameWorld newGame() {
        assertTrue(Harness.toMenu());
        Harness.press(Harness.FIRE);
        // Waits for the world, its player and the first talk, not just for the screen.
        assertTrue(Harness.waitUntil(() -> world() != null && world().player != null && talking(), 20000));
        return world();
    }

    @Test
    public void a_startScriptTalksAsksAndRunsToItsEnd() {
        GameWorld w = newGame();
        EventScriptRunner story = w.uiController;
        // Fire is pressed only while a talk shows, so no press lands on the tip before its overlay
        // is seen.
        assertTrue(Harness.waitUntil(() -> {
            if (talking()) {
                Harness.press(Harness.FIRE);
            }
            return MainCanvas.overlayActive;
        }, 15000));
        Harness.press(Harness.RIGHT); // answer "否": the if after the tip takes its else branch
        Harness.press(Harness.FIRE);
        // Waits for the talk at index 14, the one the else branch leads to.
        assertTrue(Harness.waitUntil(() -> talking() && ((Dialogue) Harness.field(story, "currentRoot")).index == 14, 5000));
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(story::hasCurrentRoot, 5000)); // conkey keyC
        // LEFT is not keyC: the prompt stays up and the script keeps waiting.
        Harness.press(Harness.LEFT);
        assertTrue((Boolean) Harness.field(story, "showPrompt"));
        assertTrue(story.hasCurrentRoot());
        Harness.press(Harness.FIRE);
        // The camera goes out to 400 or more and then back to 0 before the last talk.
        assertTrue(Harness.waitUntil(() -> w.renderer.viewX >= 400, 10000));
        assertTrue(Harness.waitUntil(() -> talking() && w.renderer.viewX <= 0, 15000));
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> !story.hasCurrentRoot(), 5000));
        assertEquals(1, EventScriptRunner.eventId);
        assertTrue(GameScreen.isFlagSet(0) && GameScreen.isFlagSet(1));
    }

    /** A new world for the map has replaced the old one and holds the player. */
    static boolean arrived(GameWorld from, int map) {
        // world() != from rules out the old world, whose map id may already have changed.
        return world() != from && GameWorld.currentMapId == map && world().player != null;
    }

    /** Walks the player into the activation point at the stage's right end, through its talk, to the payment screen. */
    static void reachActivationPoint() {
        GameWorld hut = world();
        if (GameWorld.currentMapId == 100) {
            hut.player.moveTo(8, 312, true); // the hut's left edge leads to the stage
            assertTrue(Harness.waitUntil(() -> arrived(hut, 1) && world().canInteract(), 15000));
        }
        // A player still in the air after the map load keeps its x, so the move is repeated until the point starts.
        assertTrue(Harness.waitUntil(() -> {
            if (!world().uiController.hasCurrentRoot()) {
                world().player.moveTo(880, 280, true);
            }
            return talking();
        }, 5000));
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof NoteScene, 5000));
    }

    @Test
    public void b_unpaidActivationSendsToTheHutAndTheStoryWaits() {
        reachActivationPoint();
        GameWorld stage = world();
        // Unpaid: the stub's send throws, so the activation fails.
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> MainCanvas.overlayActive, 5000));
        assertEquals(GameMessages.needActivate[0], Harness.overlayText());
        assertTrue(MainCanvas.currentScreen instanceof GameScreen);
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> arrived(stage, 100), 15000));
        assertEquals(1, EventScriptRunner.eventId);
        // The failed payment changes neither the story nor the flags, and no SMS is recorded.
        assertTrue(!GameScreen.hasFlagG && !GameScreen.isFlagSet(2) && org.microemu.cldc.sms.Connection.sent.isEmpty());
    }

    @Test
    public void c_paidActivationGoesOnWithTheStory() {
        reachActivationPoint();
        GameWorld stage = world();
        org.microemu.cldc.sms.Connection.setPaid(true);
        Harness.press(Harness.FIRE); // point 0 takes two messages
        // Waits for counter 0 to reach 1 and for the screen's lines to hold the progress text
        // built for 1 of 2.
        String progress = GameMessages.buildSendMessages("", 1, 2)[1];
        assertTrue(Harness.waitUntil(() -> GameScreen.counters[0] == 1
                && String.join("", (String[]) Harness.field(MainCanvas.currentScreen, "lines")).contains(progress), 5000));
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> MainCanvas.overlayActive, 5000));
        assertEquals(GameMessages.activateSuccess[0], Harness.overlayText());
        assertTrue(GameScreen.hasFlagG);
        // Both messages of point 0 were recorded.
        assertEquals(2, org.microemu.cldc.sms.Connection.sent.size());
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(StoryTest::talking, 5000));
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> arrived(stage, 2), 15000));
        assertEquals(2, EventScriptRunner.eventId);
        assertTrue(GameScreen.isFlagSet(2));
    }

    /** Once activated, the mall's rows lead to the SMS payment; unpaid, nothing is granted. */
    @Test
    public void d_activatedMallGoesThroughThePaymentAndUnpaidGrantsNothing() {
        // Back to unpaid. sent holds test c's 2 messages, so the final count of 2 means nothing
        // new was recorded.
        org.microemu.cldc.sms.Connection.setPaid(false);
        // SOFT_RIGHT is pressed repeatedly until the player can act again.
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.SOFT_RIGHT); // skips the new stage's text box
            return world().canInteract();
        }, 15000));
        int money = GameScreen.itemStore.money;
        Harness.press(Harness.SOFT_LEFT);
        Harness.press(Harness.FIRE); // the mall
        Harness.press(Harness.DOWN); // its second row: 100000 gold
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof NoteScene, 5000));
        Harness.press(Harness.FIRE);
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof GameScreen, 5000));
        assertEquals(money, GameScreen.itemStore.money);
        assertEquals(2, org.microemu.cldc.sms.Connection.sent.size());
    }
}
