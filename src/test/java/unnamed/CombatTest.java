/*
 * JUnit runs these tests in name order, and they share the world and slime set up by a_. a_
 * disables dodging and critical hits, then checks the damage range for a plain hit, a critical
 * hit, a hit through high defence and a dodged hit. b_ restores the slime's saved defence and
 * dodge, kills it, and checks the experience and the 50-coin drop. c_ uses a standalone
 * PlayerStats to check multi-level gains and the level cap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The combo hits the slime of the first stage, damage, critical and dodge numbers, its death, drops, levels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static GameWorld w;
    static Creature slime;
    static int defense, dodge;

    /** Fires (fire held for the combo) until the slime's HP changes or, with dodge, its dodge icon shows. */
    static int hit(boolean dodge) {
        // The player must be in state 1 before the next swing is started.
        Harness.waitUntil(() -> w.player.state == 1, 3000);
        Vector texts = (Vector) Harness.field(w, "floatingTexts");
        // Clearing the texts lets shown() see only what this hit produced.
        texts.removeAllElements();
        int hp = slime.stats.getHpValue();
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.FIRE);
            // A dodge leaves HP unchanged, so with dodge the wait ends on the dodge icon instead.
            return slime.stats.getHpValue() != hp || dodge && shown(4, -1);
        }, 8000));
        return hp - slime.stats.getHpValue();
    }

    /** A floating text of this kind (4 dodge icon, 1 critical number, -2 name and count) with this extra (-1 any). */
    static boolean shown(int kind, int extra) {
        Vector texts = (Vector) Harness.field(w, "floatingTexts");
        for (int i = 0; i < texts.size(); i++) {
            int[] t = (int[]) texts.elementAt(i);
            // t[4] holds the kind and t[5] the extra value.
            if (t[4] == kind && (extra == -1 || t[5] == extra)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_damageIsAttackLessDefencePlusOneToFiveDoubledOnCriticalNoneOnDodge() {
        w = Harness.play();
        slime = (Creature) w.findUnit(11);
        PlayerStats p = w.player.stats, s = slime.stats;
        // The slime's original values are kept so b_ can restore them.
        defense = s.getDefense();
        dodge = s.getDodge();
        // No dodging and no critical hits unless asked for (slot 6 dodge %, slot 7 critical %).
        Vector enemies = (Vector) Harness.field(w, "enemies");
        // Every enemy's dodge is set to 0 so each swing lands.
        for (int i = 0; i < enemies.size(); i++) {
            ((Role) enemies.elementAt(i)).stats.setDodge(0);
        }
        p.setDodge(0);
        p.setCrit(0);
        w.player.moveTo(slime.getX() - 20, slime.getY(), false);
        int d = p.getAttack() - s.getDefense();
        int dmg = hit(false);
        // Example: attack 30 and defence 10 give d = 20, so a hit must deal 21 to 25.
        assertTrue(dmg + " of " + d, dmg >= d + 1 && dmg <= d + 5);
        p.setCrit(100);
        dmg = hit(false);
        // A critical hit doubles the range: with d = 20, the damage is 42 to 50.
        assertTrue(dmg + " crit of " + d, dmg >= 2 * (d + 1) && dmg <= 2 * (d + 5));
        assertTrue(shown(1, -1));
        p.setCrit(0);
        s.setDefense(p.getAttack() + 500);
        dmg = hit(false);
        // With defence above attack, d is negative, yet a hit still deals 1 to 5.
        assertTrue(dmg + " through defence", dmg >= 1 && dmg <= 5);
        s.setDodge(100);
        assertEquals(0, hit(true));
    }

    @Test
    public void b_killGivesExperienceAndDropsThatArePickedUp() {
        slime.stats.setDefense(defense);
        slime.stats.setDodge(dodge);
        // Level 1 is asserted below, so this reward must not reach the next level.
        int exp = w.player.stats.exp + slime.getExpReward();
        int money = GameScreen.itemStore.money;
        Vector items = (Vector) Harness.field(w, "uiItems");
        Vector enemies = (Vector) Harness.field(w, "enemies");
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.FIRE);
            return !enemies.contains(slime);
        }, 15000));
        assertEquals(exp, w.player.stats.exp);
        assertEquals(1, w.player.stats.level);
        Item coin = null;
        for (int i = 0; i < items.size(); i++) {
            if (((Item) items.elementAt(i)).data.id == 1) {
                coin = (Item) items.elementAt(i);
            }
        }
        assertTrue("the coin drop (100%)", coin != null);
        Item c = coin;
        // The array lets the lambda record that the name-and-count text appeared, even after that
        // text has expired.
        boolean[] seen = new boolean[1];
        // Picked up with its name and count shown, where it lands under the player or after a walk to it.
        Harness.Condition picked = () -> (seen[0] |= shown(-2, 50)) && !items.contains(c);
        // If the coin is not picked up within 3 s, or becomes active first, the player walks
        // toward it.
        if (!Harness.waitUntil(() -> picked.holds() || c.isActive(), 3000) || !picked.holds()) {
            int key = c.getX() < w.player.getX() ? Harness.LEFT : Harness.RIGHT;
            com.MainMIDlet.midlet.game.keyPressed(key);
            assertTrue(Harness.waitUntil(picked, 5000));
            com.MainMIDlet.midlet.game.keyReleased(key);
        }
        assertEquals(money + 50, GameScreen.itemStore.money);
    }

    @Test
    public void c_experienceRaisesSeveralLevelsAndStopsAtTheCap() {
        PlayerStats p = new PlayerStats((byte) 0, 21);
        p.setLevel(1);
        // 110 to level 2, 140 to level 3, 190 to level 4
        assertTrue(PlayerStats.addExp(p, 400, w));
        assertEquals(3, p.level);
        assertEquals(150, p.exp);
        assertEquals(190, p.expToNext);
        assertEquals(p.getMaxHp(), p.getHpValue());
        assertEquals(600, p.getMaxHp());
        // 150 + 39 = 189 is still short of 190, so no level is gained.
        assertTrue(!PlayerStats.addExp(p, 39, w));
        assertEquals(3, p.level);
        p.setLevel(PlayerStats.maxLevel);
        int at = p.exp;
        // At the cap, extra experience is dropped and exp stays unchanged.
        assertTrue(!PlayerStats.addExp(p, 100000, w));
        assertEquals(at, p.exp);
        assertEquals(PlayerStats.maxLevel, p.level);
    }
}
