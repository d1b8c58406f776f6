/*
 * Computes an actor's level-driven hp, mp, attack, defense, crit and dodge and tracks experience
 * toward the next level. Each base value comes from a per-job formula string when its formula
 * array is non-null, else from built-in arithmetic. setLevel and readStats both go through
 * recalcStats, which refills hp and mp to their new maxima. The attack, defense, dodge and crit
 * getters add a bonus built from accumulated flat and percentage growth. Only level, exp and
 * expToNext are saved; the rest is rebuilt from them on load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Level, experience and a ten-slot stats array for one actor.
 */
public final class PlayerStats {

    public int level;
    public int exp;
    public int expToNext;
    /**
     * Index 0 hp, 1 max hp, 2 mp, 3 max mp, 4 attack, 5 defense, 6 dodge, 7 crit, as used by the
     * accessors below.
     */
    private int[] stats;
    private byte jobType;
    public static int maxLevel = 99;
    /**
     * When nonzero, replaces level for max mp only.
     */
    private int overrideLevel;
    /**
     * Bonus added by the getters, recomputed from the flat base plus the rate as a percent of the
     * formula value.
     */
    private int attackTotal;
    private int critTotal;
    private int dodgeTotal;
    private int attackBase;
    private int defenseTotal;
    private int defenseBase;
    private int dodgeBase;
    private int critBase;
    private int defenseRate;
    private int attackRate;
    private int dodgeRate;
    private int critRate;
    public int id;
    private static String[] critFormulas;
    private static String[] dodgeFormulas;
    private static String[] expToNextFormulas;
    private static String[] maxHpFormulas;
    private static String[] maxMpFormulas;
    private static String[] attackFormulas;
    private static String[] defenseFormulas;

    /**
     * Accumulates a flat and a percent bonus, then total = base + attack * rate / 100; with attack
     * 200, base 5 and rate 10 the total is 25 and getAttack gives 225. The total is clamped so the
     * shown attack never drops below 0.
     */
    public final void addAttackGrowth(int base, int rate) {
        attackBase += base;
        attackRate += rate;
        attackTotal = attackBase + ((stats[4] * attackRate) / 100);
        if (stats[4] + attackTotal < 0) {
            attackTotal = -stats[4];
        }
    }

    /**
     * Same rule as addAttackGrowth, applied to defense.
     */
    public final void addDefenseGrowth(int base, int rate) {
        defenseBase += base;
        defenseRate += rate;
        defenseTotal = defenseBase + ((stats[5] * defenseRate) / 100);
        if (stats[5] + defenseTotal < 0) {
            defenseTotal = -stats[5];
        }
    }

    /**
     * Same rule as addAttackGrowth, applied to dodge.
     */
    public final void addDodgeGrowth(int base, int rate) {
        dodgeBase += base;
        dodgeRate += rate;
        dodgeTotal = dodgeBase + ((stats[6] * dodgeRate) / 100);
        if (stats[6] + dodgeTotal < 0) {
            dodgeTotal = -stats[6];
        }
    }

    /**
     * Same rule as addAttackGrowth, applied to crit.
     */
    public final void addCritGrowth(int base, int rate) {
        critBase += base;
        critRate += rate;
        critTotal = critBase + ((stats[7] * critRate) / 100);
        if (stats[7] + critTotal < 0) {
            critTotal = -stats[7];
        }
    }

    /**
     * Starts at level 1 with every stat zero; formulas run only once setLevel or readStats is
     * called.
     */
    public PlayerStats(byte jobType, int id) {
        level = 1;
        stats = new int[10];
        this.jobType = jobType;
        this.id = id;
    }

    public final boolean isMaxLevel() {
        if (level == maxLevel) {
            return true;
        }
        return false;
    }

    /**
     * Only max mp changes; current mp is trimmed to the new maximum but never raised, and 0
     * returns to the real level.
     */
    public final void setLevelOverride(int level) {
        overrideLevel = level;
        setMaxMp(maxMpFormula(overrideLevel != 0 ? overrideLevel : this.level,
                jobType));
        if (getMp() > getMaxMp()) {
            setMp(getMaxMp());
        }
    }

    /**
     * Reads the three fields in writeStats's order and recomputes stats, so hp and mp come back
     * full rather than as they were; errors are logged and leave what was read so far.
     */
    public static final void readStats(PlayerStats stats, DataInputStream dis) {
        try {
            stats.level = dis.readByte();
            stats.exp = dis.readInt();
            stats.expToNext = dis.readInt();
            stats.applyGrowth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void writeStats(PlayerStats stats, DataOutputStream dos) {
        try {
            dos.writeByte(stats.level);
            dos.writeInt(stats.exp);
            dos.writeInt(stats.expToNext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void applyGrowth() {
        recalcStats(jobType);
    }

    /**
     * hp and mp are set after their maxima so the caps in setHpRaw and setMp use the new maxima;
     * the zero growth calls recompute each bonus against the new formula values.
     */
    private final void recalcStats(byte jobType) {
        setMaxHp(maxHpFormula(level, jobType));
        setHpRaw(getMaxHp());
        setMaxMp(maxMpFormula(
                overrideLevel != 0 ? overrideLevel : level, jobType));
        setMp(getMaxMp());
        setAttack(attackFormula(level, jobType));
        setDefense(defenseFormula(level, jobType));
        setCrit(critFormula(level, jobType));
        setDodge(dodgeFormula(level, jobType));

        addAttackGrowth(0,0);
        addDefenseGrowth(0,0);
        addDodgeGrowth(0,0);
        addCritGrowth(0,0);
    }

    /**
     * Above maxLevel the level is capped and exp is set to expToNext, keeping the threshold it
     * had; otherwise expToNext is the formula at level + 1, so level 3 with the default gives 100
     * + 10 * 3 * 3 = 190.
     */
    public final void setLevel(int level) {
        this.level = level;
        if (this.level > maxLevel) {
            this.level = maxLevel;
            exp = expToNext;
        } else {
            expToNext = expToNextFormula(level + 1, jobType);
        }

        applyGrowth();
    }

    /**
     * A negative difference lowers the level; there is no lower bound here.
     */
    public final void addLevels(int levelDiff) {
        setLevel(levelDiff + level);
    }

    /**
     * Subtracts each threshold and recurses until exp falls short or the cap is hit. With the
     * default formula, exp 350 at level 1 (threshold 110) leaves 240 at level 2 (threshold 140),
     * then 100 at level 3 (threshold 190), and returns true.
     */
    private static final boolean checkLevelUp(PlayerStats stats) {
        if (stats.isMaxLevel()) {
            stats.exp = stats.expToNext;
            return false;
        }
        if (stats.exp >= stats.expToNext) {
            stats.exp -= stats.expToNext;
            stats.setLevel(stats.level + 1);
            checkLevelUp(stats);
            return true;
        }
        return false;
    }

    /**
     * Does nothing at maxLevel; shows the raw gain as floating text over the player when the world
     * is ready, and returns true only if at least one level was gained.
     */
    public static final boolean addExp(PlayerStats stats, int exp, GameWorld world) {
        if (stats.level < maxLevel) {
            stats.exp += exp;
            if (world.isReady()) {
                world.addFloatingTexts(
                        new int[][]{
                            GameScreen.fontRenderer.toIndices("经验")
                        },
                        new int[]{
                            exp
                        },
                        world.player.getLeft(), world.player.getTop());
            }
            if (stats.exp >= stats.expToNext) {
                if (checkLevelUp(stats)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Uses the owned item with this id when GameWorld.useItem's rules allow it on these stats
     * (owned, usable; a potion or level-up item needs room) and returns whether it was used.
     */
    public static final boolean canUseItem(PlayerStats stats, int itemId, GameWorld world) {
        EntityData item = GameScreen.itemStore.getItemById(itemId);
        if (item == null || item.count == 0 || !item.usable) {
            return false;
        }
        // Type 1 is refused at the level cap, type 3 at full hp and type 4 at full mp; any other
        // type passes.
        switch (item.type) {
            case 1:
                if (stats.level >= maxLevel) {
                    return false;
                }
                break;
            case 3:
                if (stats.getHpValue() >= stats.getMaxHp()) {
                    return false;
                }
                break;
            case 4:
                if (stats.getMp() >= stats.getMaxMp()) {
                    return false;
                }
                break;
        }
        world.useItem(item, false);
        return true;
    }

    public final int getHpValue() {
        return stats[0];
    }

    /**
     * Clamps to 0 through max mp, so mp 30 of 50 plus 40 becomes 50.
     */
    public final void addMp(int value) {
        stats[2] += value;
        if (stats[2] > stats[3]) {
            stats[2] = stats[3];
        }
        if (stats[2] < 0) {
            stats[2] = 0;
        }
    }

    /**
     * Clamps to 0 through max hp, so hp 10 minus 25 becomes 0.
     */
    public final void addHp(int value) {
        stats[0] += value;
        if (stats[0] > stats[1]) {
            stats[0] = stats[1];
        }
        if (stats[0] < 0) {
            stats[0] = 0;
        }
    }

    /**
     * Caps at max hp but, unlike addHp, applies no floor at 0.
     */
    public final void setHpRaw(int hp) {
        if (hp > stats[1]) {
            stats[0] = stats[1];
            return;
        }
        stats[0] = hp;
    }

    public final int getMaxHp() {
        return stats[1];
    }

    public final void setMaxHp(int value) {
        stats[1] = value;
    }

    public final int getMp() {
        return stats[2];
    }

    /**
     * Caps at max mp with no floor at 0.
     */
    public final void setMp(int value) {
        if (value > stats[3]) {
            stats[2] = stats[3];
            return;
        }
        stats[2] = value;
    }

    public final int getMaxMp() {
        return stats[3];
    }

    public final void setMaxMp(int value) {
        stats[3] = value;
    }

    /**
     * Formula value plus the growth bonus.
     */
    public final int getDodge() {
        return stats[6] + dodgeTotal;
    }

    public final void setDodge(int value) {
        stats[6] = value;
    }

    public final int getCrit() {
        return stats[7] + critTotal;
    }

    public final void setCrit(int value) {
        stats[7] = value;
    }

    public final int getAttack() {
        return stats[4] + attackTotal;
    }

    public final void setAttack(int value) {
        stats[4] = value;
    }

    public final int getDefense() {
        return stats[5] + defenseTotal;
    }

    public final void setDefense(int value) {
        stats[5] = value;
    }

    /**
     * The job's formula evaluated at level, or 10 when no formula array exists.
     */
    private static final int critFormula(int level, byte jobType) {
        if (critFormulas != null) {
            return ExpressionEvaluator.evaluateWithValue(critFormulas[jobType], level);
        }
        return 10;
    }

    /**
     * Default for level 2 is 100 + 10 * 1 * 1 = 110.
     */
    private static final int expToNextFormula(int level, byte jobType) {
        if (expToNextFormulas != null) {
            return ExpressionEvaluator.evaluateWithValue(expToNextFormulas[jobType], level);
        }
        return 100 + (10 * (level - 1) * (level - 1));
    }

    private static final int dodgeFormula(int level, byte jobType) {
        if (dodgeFormulas != null) {
            return ExpressionEvaluator.evaluateWithValue(dodgeFormulas[jobType],
                    level);
        }
        return 30;
    }

    /**
     * Defaults: job 0 at level 10 gives 950, job 1 at level 20 gives 1000 + 60 * 19 * 2 = 3280,
     * and other jobs at level 2 give 1610.
     */
    private static final int maxHpFormula(int level, byte jobType) {
        if (maxHpFormulas != null) {
            return ExpressionEvaluator.evaluateWithValue(
                    maxHpFormulas[jobType], level);
        }
        switch (jobType) {
            case 0:
                return 500 + (50 * (level - 1));
            case 1:
                return 1000 + (60 * (level - 1) * (1 + (level / 20)));
            default:
                return (800 * level) + (10 * (level - 1) * (level - 1));
        }
    }

    /**
     * Job 1 at level 12 gives 5 + 60 + 24 - 2 = 87; other jobs get 10 per level.
     */
    private static final int maxMpFormula(int level, byte jobType) {
        if (maxMpFormulas != null) {
            return ExpressionEvaluator.evaluateWithValue(maxMpFormulas[jobType], level);
        }
        switch (jobType) {
            case 0:
                return 90 + (10 * level);
            case 1:
                return ((5 + (5 * level)) + ((level * level) / 6)) - (level / 6);
            default:
                return 10 * level;
        }
    }

    /**
     * Jobs 0 and 1 share the max mp shape; other jobs get 5 per level.
     */
    private static final int attackFormula(int level, byte jobType) {
        if (attackFormulas != null) {
            return ExpressionEvaluator.evaluateWithValue(attackFormulas[jobType],
                    level);
        }
        switch (jobType) {
            case 0:
                return 90 + (10 * level);
            case 1:
                return ((5 + (5 * level)) + ((level * level) / 6)) - (level / 6);
            default:
                return 5 * level;
        }
    }

    /**
     * Integer division rounds down: job 0 at level 5 gives 10 + 7 = 17.
     */
    private static final int defenseFormula(int level, byte jobType) {
        if (defenseFormulas != null) {
            return ExpressionEvaluator.evaluateWithValue(defenseFormulas[jobType],
                    level);
        }
        switch (jobType) {
            case 0:
                return 10 + ((level * 3) / 2);
            case 1:
                return 10 + level;
            default:
                return 10 + (2 * level);
        }
    }
}
