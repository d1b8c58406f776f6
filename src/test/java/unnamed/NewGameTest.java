/*
 * Starts a new game with no save and then reads the loaded data through public fields and
 * Harness's reflective reads, in four tests that JUnit runs in name order. The first sets the
 * shared world on entering map 1, and the second reads that world's solid cells, enemies and
 * triggers. The last two read the resource tables and a sprite file without using the world.
 * Several expected values are joined into one string, so a single assert checks them together.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** With no save: new game starts, unasked, the stage /res/aaa.txt names; its data reads back as data/DataGen.java wrote it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static GameWorld w;

    @Test
    public void a_newGameStartsTheStageWithThePlayerAndDarlingOfAaaTxt() {
        assertTrue(Harness.toMenu());
        // Five entries, matching new game, music, help, about and exit, the list the menu shows
        // without a save.
        assertArrayEquals(new int[] {0, 2, 3, 4, 5}, (int[]) field(MainCanvas.currentScreen, "entries"));
        press(FIRE);
        assertFalse(MainCanvas.overlayActive);
        // Passing null as the previous world accepts the first scene that is ready on map 1.
        w = enter(null, 1);
        assertNotNull(w);
        // player, playerG, darling, darlingG, the starting money, x, event (0: the stage's start script runs)
        assertEquals("21 1 9 1 3000 100 0", w.player.data.id + " " + PlayerActor.lastProfile.level + " " + GameScreen.darlingId + " "
                + GameScreen.getKeyValue(9) + " " + GameScreen.itemStore.money + " " + w.player.getX() + " " + EventScriptRunner.eventId);
        assertTrue(waitUntil(() -> w.uiController.hasCurrentRoot(), 5000));
    }

    @Test
    public void b_theMapHasItsSolidCellsUnitsAndTriggers() {
        Renderer m = w.renderer;
        // 60 columns span 960 px, so each column is 960 / 60 = 16 px wide.
        assertEquals("60 20 960", m.columns + " " + m.rows + " " + m.pixelWidth);
        for (int col = 0; col < 60; col++) {
            assertTrue(m.hasFloor(18, col) && m.hasFloor(19, col));
            assertEquals(col == 14 || col == 36, m.hasFloor(17, col)); // the wall; the closed door
        }
        // The wall at column 14 is solid in rows 16 and 17, with row 15 open above it.
        assertTrue(m.hasFloor(16, 14) && !m.hasFloor(15, 14));
        assertTrue(m.hasFloor(14, 16) && m.hasFloor(14, 20) && !m.hasFloor(14, 15) && !m.hasFloor(14, 21)); // the platform
        // isOutside takes the row first: row -1, column 60 and row 20 each lie one step past the
        // 20 x 60 grid, while (19, 59) is its last cell.
        assertTrue(m.isOutside(-1, 0) && m.isOutside(0, 60) && m.isOutside(20, 0) && !m.isOutside(19, 59));
        Vector units = (Vector) field(w, "enemies");
        String s = "";
        for (int i = 0; i < units.size(); i++) {
            Creature u = (Creature) units.elementAt(i);
            s += u.data.id + "@" + u.getX() + " ";
        }
        // Units keep their stored order, each given as type id and x; the first one's dialogue is
        // the root with id -11.
        assertEquals("40@168 30@424 31@504 32@744 33@824 ", s);
        assertEquals(w.uiController.findRootById(-11), ((Creature) units.elementAt(0)).dialogue);
        assertArrayEquals(new int[][] {{0, 0, 24, 320, -13}, {608, 0, 32, 320, -12}, {864, 0, 32, 320, 1}},
                (int[][]) field(m, "triggers"));
    }

    @Test
    public void c_recordTablesAreReadToTheirLastRecordAndLookedUpByIdAndKind() {
        ResourceLoader r = GameScreen.resourceLoader;
        // findDef takes an id and then a kind; the player's profile is id 21 of kind 3.
        PropertyRecord hero = (PropertyRecord) r.findDef(21, 3);
        assertEquals("勇者 player.sprite 0", hero.name + " " + hero.spritePath + " " + hero.camp);
        // Id 9 is both a darling's altar picture (kind 1) and its pet's profile (kind 3).
        assertEquals("darling9.png", ((LevelDef) r.findDef(9, 1)).imageFile);
        assertArrayEquals(new int[][] {{11, 12, 13}}, ((PropertyRecord) r.findDef(15, 3)).entries); // the last one
        // A lookup gives null when the id is missing from that kind's table, even though id 21
        // exists as kind 3.
        assertNull(r.findDef(21, 1));
        SprayEmitter frost = (SprayEmitter) r.findDef(11, 0); // the last skill, past the skipped fields
        assertArrayEquals(new int[][] {{23, 100, 3000, 4, 4}}, frost.buffRows);
        assertEquals("13 20 1 10 1000", frost.slot + " " + frost.count + " " + frost.flags + " " + frost.defId + " " + frost.powerPercent);
        assertEquals("blast_ice.png", ((MapObjectDef) r.findDef(10, 4)).imageFile);
        assertEquals(16, r.items[7].id);
        assertEquals(4, r.loadItems(2).length); // the gems
        // A group without items gives null, not an empty array.
        assertNull(r.loadItems(1));
        assertEquals("2 64 280", r.markers[2].mapId + " " + r.markers[2].x + " " + r.markers[2].y);
        assertEquals("此地尚未开放", r.markers[7].label);
    }

    @Test
    public void d_aSpriteFileGivesFramesBoxesAndEvents() {
        SpriteSheet s = new SpriteSheet("/res/map/player.sprite", "/res/map/player.png");
        assertEquals(28, s.actionCount);
        // Action 28 is one past the last of the 28 actions, and asking for it gives 0 rather than
        // failing.
        assertEquals("2 1 3 3 0", s.getFrameCountOf(0) + " " + s.getFrameCountOf(4) + " " + s.getFrameCountOf(12)
                + " " + s.getFrameCountOf(27) + " " + s.getFrameCountOf(28));
        // Cell, draw offset, ticks, attack box (20 px ahead, facing left), body box, event 1 (hit).
        assertArrayEquals(new int[] {0, 0, 24, 40, -12, -32, 2, -32, -28, 32, 32, -12, -32, 24, 40, 1, 0, 0}, s.frameAt(12, 1));
        // Frame 0 of action 12 has a zero-width part and event type -1, whereas frame 1 carries
        // event 1.
        assertEquals("0 -1", s.getPartWidth(12, 0, 0) + " " + s.frameAt(12, 0)[SpriteSheet.EVENT_TYPE]);
        // The left-facing attack box at x -32, width 32, appears at x 0 with the same width, its
        // mirror about the sprite's origin.
        assertEquals("0 32", s.getPartX(13, 1, 0) + " " + s.getPartWidth(13, 1, 0)); // facing right
        SpriteSheet none = new SpriteSheet("/res/map/none.sprite", "/res/map/none.png");
        // A sprite file that isn't there gives an empty sheet: no actions, and frameAt returns
        // null instead of throwing.
        assertEquals(0, none.actionCount);
        assertNull(none.frameAt(0, 0));
    }
}
