/*
 * Three tests run in name order and share the static world w, which a_ creates with
 * Harness.play(). a_ presses key 0 and checks the MP cost and the blasts added to the world's
 * projectiles. b_ places the player near unit 14 and waits for buff 19, then measures its damage
 * while it runs out. c_ adds buffs straight to the player and checks that removing or clearing
 * them restores the values read beforehand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The darling's skill on key 0, the poison frog's shot and its buff, and the rules of taking buffs off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillBuffTest {
    static GameWorld w;

    /**
     * Linear search by id: returns the first match, or null when r.buffs is null or has no such
     * id.
     */
    static Buff buff(Role r, int id) {
        for (int i = 0; r.buffs != null && i < r.buffs.size(); i++) {
            if (((Buff) r.buffs.elementAt(i)).id == id) {
                return (Buff) r.buffs.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void a_key0CastsTheDarlingsSkill() {
        w = Harness.play();
        int mp = w.player.stats.getMp();
        // The world's own Vector, read reflectively, so the wait below sees shots added later.
        Vector shots = (Vector) Harness.field(w, "projectiles");
        com.MainMIDlet.midlet.game.keyPressed(48); // '0'
        // 火焰冲击: MP 20, three blasts ahead
        assertTrue(Harness.waitUntil(() -> shots.size() == 3, 2000));
        com.MainMIDlet.midlet.game.keyReleased(48);
        assertEquals(mp - 20, w.player.stats.getMp());
        assertEquals(10, ((ActorSprite) shots.elementAt(2)).skill.id);
    }

    @Test
    public void b_theFrogsShotPoisonsThePlayerUntilItRunsOut() {
        PlayerActor p = w.player;
        Role frog = w.findUnit(14);
        p.moveTo(frog.getX() - 100, frog.getY(), false);
        assertTrue(Harness.waitUntil(() -> buff(p, 19) != null, 10000));
        assertTrue("its HUD icon", buff(p, 19).slot >= 0);
        p.moveTo(100, 280, false); // out of reach, behind the door
        int hp = p.stats.getHpValue();
        assertTrue(Harness.waitUntil(() -> p.stats.getHpValue() < hp, 2000));
        // hp was read just before the first drop, so the difference 3 is exactly one tick.
        assertEquals("3 a second", 3, hp - p.stats.getHpValue());
        assertTrue(Harness.waitUntil(() -> buff(p, 19) == null, 7000));
        int left = p.stats.getHpValue();
        // Once buff 19 is gone, 1.2 s with no HP loss shows the poison has stopped.
        Harness.sleep(1200);
        assertEquals(left, p.stats.getHpValue());
    }

    @Test
    public void c_takingBuffsOffUndoesTheirEffects() {
        PlayerActor p = w.player;
        int atk = p.stats.getAttack(), step = p.walkSpeed, jump = p.jumpSpeedY;
        p.addBuff(Buff.create(2, 100, 0, 20, 0)); // attack +20, no end
        p.addBuff(Buff.create(17, 100, 0, 4, 4)); // slow
        assertEquals(atk + 20, p.stats.getAttack());
        assertEquals(step - 4, p.walkSpeed);
        // Removing 17 restores walk and jump speed but leaves buff 2's attack bonus in place.
        p.removeBuff(17);
        assertEquals(step, p.walkSpeed);
        assertEquals(jump, p.jumpSpeedY);
        assertEquals(atk + 20, p.stats.getAttack());
        // Invincibility (8) holds off the harmful kind (27 frozen) while it lasts; clearing ends them all.
        p.addBuff(Buff.create(8, 100, 0, 0, 0));
        p.addBuff(Buff.create(27, 100, 0, 0, 0));
        assertEquals(null, buff(p, 27));
        assertTrue(p.canAct);
        // Clearing also drops buffs 2 and 8, so attack returns to its baseline.
        p.clearBuffs();
        assertEquals(0, p.buffs.size());
        assertEquals(atk, p.stats.getAttack());
        assertTrue(!p.dead);
    }
}
