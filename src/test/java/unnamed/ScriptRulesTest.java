package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script rules the story rests on: conditions, if/else, a waiting command inside an if. */
public class ScriptRulesTest {
    private static GameWorld world;

    @BeforeClass
    public static void startGame() {
        // Every run below shares this one world.
        world = StoryTest.newGame();
    }

    /**
     * Runs a script (a command a line, its arguments after spaces) in a runner of its own on the
     * game's world, with eventId first set to 7; a key prompt is answered with its key. Returns eventId.
     */
    private static int run(String script) {
        // Splits on single spaces. A command with no arguments gets null args, not an empty array.
        String[] rows = script.split("\n");
        String[] names = new String[rows.length];
        String[][] args = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] words = rows[i].split(" ");
            names[i] = words[0];
            args[i] = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : null;
        }
        Dialogue root = new Dialogue(world);
        root.scriptId = -50;
        root.startType = 1;
        root.setData(names, args);
        EventScriptRunner runner = new EventScriptRunner(world);
        // eventId is static and set to 7 before every run, so each condition sees the same value.
        // The run leaves it at whatever the script last set.
        EventScriptRunner.eventId = 7;
        runner.startRoot(root);
        // The loop is capped at 50 updates. A script that never ends fails the assertion below
        // instead of hanging the test.
        for (int i = 0; i < 50 && runner.hasCurrentRoot(); i++) {
            runner.update();
            if (runner.isWaitingForKey()) {
                runner.onKeyPressed(19);
            }
        }
        assertFalse(script, runner.hasCurrentRoot());
        return EventScriptRunner.eventId;
    }

    @Test
    public void conditionsWithEachOperator() {
        // Each entry in fails uses the same operator as its partner in holds, with the value on
        // the other side of 7. This checks every operator both ways.
        String[] holds = { "getEvent()=7", "getEvent()>=7", "getEvent()>6", "getEvent()<=7", "getEvent()<8",
                "getEvent()!=6", "getEvent()=true", "getEvent()!=false", "getPoint()=false", "getEvent()>getPoint()",
                "getEvent()=7&getPoint()=false", "getEvent()=6|getEvent()=7" };
        String[] fails = { "getEvent()=6", "getEvent()>=8", "getEvent()>7", "getEvent()<=6", "getEvent()<7",
                "getEvent()!=7", "getEvent()=false", "getEvent()!=true", "getPoint()=true", "getPoint()>=getEvent()",
                "getEvent()=7&getPoint()=true", "getEvent()=6|getEvent()=8" };
        for (String c : holds) {
            assertEquals(c, 1, run("if " + c + "\nsetEvent 1\nelse\nsetEvent 2\nendIf"));
        }
        for (String c : fails) {
            assertEquals(c, 2, run("if " + c + "\nsetEvent 1\nelse\nsetEvent 2\nendIf"));
        }
    }

    @Test
    public void ifWithAndWithoutElseGoesOnAfterEndIf() {
        // From 7 the first if sets 8 and skips its else, so the second if sees 8 and sets 9.
        assertEquals(9, run("if getEvent()=7\nsetEvent 8\nelse\nsetEvent 2\nendIf\nif getEvent()=8\nsetEvent 9\nendIf"));
        // With the condition false and no else, the runner goes on to setEvent 3.
        assertEquals(3, run("if getEvent()=0\nsetEvent 2\nendIf\nsetEvent 3"));
    }

    @Test
    public void waitingCommandInsideAnIfKeepsToItsBranch() {
        // conkey waits for its key and then leaves 7 unchanged, because the else branch is never
        // run.
        assertEquals(7, run("if getEvent()=7\nconkey keyC x\nelse\nsetEvent 2\nendIf"));
        // After the key, the runner stays in the else branch and reaches setEvent 8.
        assertEquals(8, run("if getEvent()=0\nsetEvent 2\nelse\nconkey keyC x\nsetEvent 8\nendIf"));
    }

    @Test
    public void commandsOnObjectsThatAreNotThereGoOn() {
        // No initFaily or initImg has run: no object 99, no image to end.
        assertEquals(8, run("hide 99\nshow 99\nsetPos 99 10 10\nsetJD 99 3\nendImg\nsetEvent 8"));
    }
}
