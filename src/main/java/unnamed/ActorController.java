/*
 * Drives non-player creature AI from rule records that are loaded once into a static table shared
 * by every controller. Each update runs the creature's own script first, then stops if the world
 * is paused or the creature cannot move back, then tries a skill, and otherwise lets aiState
 * choose between waiting on patrol and attacking or chasing the player. Movement is issued through
 * setMoveLeft, setMoveRight and setAiState on the creature. Timing comes from GameClock compared
 * with lastTime and lastActionTime stored on each creature. onState and onIdle are callbacks that
 * make the creature turn around or jump.
 */
package unnamed;

import java.io.DataInputStream;

public final class ActorController {
    /**
     * Runner for the creature's own script; runScript reads its finished and pendingEventId fields
     * after each run.
     */
    private EventScriptRunner scriptRunner;
    private GameWorld world;
    /**
     * Shared by all controllers and filled at most once; if loading throws before the array exists
     * it stays null, and a later loadDefs call retries.
     */
    private static LevelData[] actorDefs;

    public ActorController(GameWorld world) {
        scriptRunner = new EventScriptRunner(world);
        this.world = world;
        loadDefs();
    }

    /**
     * Reads a short count, then that many LevelData records in order from the stream; a failure
     * part way leaves the remaining slots null, which findDef skips.
     */
    public final void loadDefs() {
        if (actorDefs != null) {
            return;
        }
        String path = "/res/data/CHGD.ai";
        try {
            DataInputStream dis = DrawUtil.openStream(DrawUtil.resourcePath(path));
            short count = dis.readShort();
            actorDefs = new LevelData[count];// 创建规则数组
            for (int i = 0; i < count; i++) {// 循环创建每条规则
                actorDefs[i] = new LevelData();
                actorDefs[i].load(dis);// 加载并解析每条数据
            }
            dis.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Linear search by id that returns the first match, or null when the table is missing or holds
     * no such id.
     */
    public final LevelData findDef(int id) {
        if (actorDefs != null) {
            for (int i = 0; i < actorDefs.length; i++) {
                if (actorDefs[i] != null) {
                    if (actorDefs[i].id == id) {
                        return actorDefs[i];
                    }
                }
            }
        }
        return null;
    }

    private final boolean runScript(Dialogue dialogue, EventScriptRunner runner) {
        // Runs script steps while runCommand returns true. Running off the end resets the dialogue
        // and returns false so normal AI proceeds.
        if (dialogue.hasMore()) {
            while (runner.runCommand(dialogue)) {
                // A finished runner stops the loop without advancing, and the method then reports
                // the script as handled.
                if (runner.finished) {
                    break;
                }
                dialogue.advance(1);
                if (!dialogue.hasMore()) {
                    dialogue.reset();
                    return false;
                }
            }
            // An event id queued by the script starts that UI root and switches the UI controller
            // to state 1; resetting it to -1 makes it fire only once.
            if (runner.pendingEventId != -1) {
                world.uiController.startRoot(world.uiController.findRootById(runner.pendingEventId));
                runner.pendingEventId = -1;
                world.uiController.setState((byte) 1);
            }
            // The dialogue is rewound on every exit, so the next call starts the script again from
            // its first step.
            dialogue.reset();
            return true;
        } else {
            dialogue.reset();
            return false;
        }
    }

    /**
     * Each stage that handles the creature returns, so at most one of script, skill, patrol or
     * attack acts per call; a creature with no target does nothing.
     */
    public final void update(Creature creature, GameWorld world) {

        if (creature.target == null) {
            return;
        }
        // An own script runs only while the creature is not attacking, and a true result skips all
        // other AI for this tick.
        if ((creature.ownScript) && !creature.isAttacking()) {
            if (runScript(creature.dialogue, scriptRunner)) {
                return;
            }
        }
        if (world.paused) {// 游戏暂停
            return;// 直接返回，不再进行生物AI
        }
        if (!creature.canMoveBack()) {
            return;
        }
        LevelData targetDef = creature.target;
        PlayerActor player = world.player;
        if (tryUseSkill(creature, targetDef, player)) {
            return;
        }
        // aiState 0 waits until patrol returns true or pauseTimer passes maxPause, then switches
        // to 3.
        switch (creature.aiState) {
            case 0:
                creature.pauseTimer++;// 暂停计时加1
                if (patrol(creature, targetDef) || creature.pauseTimer > creature.maxPause) {
                    creature.setAiState((byte) 3);
                }
                return;
            default:
                if (tryAttack(creature, targetDef, player)) {
                    return;
                }
                patrol(creature, targetDef);
                return;
        }
    }

    /**
     * True when any row of the record's entries has skillId in column 0; a null entries array
     * means the creature has no skills.
     */
    private final boolean hasSkill(int skillId, PropertyRecord record) {
        if (record.entries != null) {
            for (int i = 0; i < record.entries.length; i++) {
                if (record.entries[i][0] == skillId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Square check rather than a circle, where each axis gap must be within sightRange; e.g.
     * sightRange 50 with dx 40 and dy 50 passes, but dy 51 fails.
     */
    private final boolean inRange(LevelData def, PlayerActor target, Creature self) {
        if (Math.abs(target.getX() - self.getX()) > def.sightRange) {
            return false;
        }
        if (Math.abs(target.getY() - self.getY()) > def.sightRange) {
            return false;
        }
        return true;
    }

    /**
     * Mode 2 creatures accept the player on any row; all other modes need the player and creature
     * on the same tileY.
     */
    private final boolean isTargetValid(LevelData def, PlayerActor player, Creature creature) {
        if (creature.mode != 2) {
            if (player.tileY == creature.tileY) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Chases only in modes 1 and 2, setting aiState 3, and returns false for any other mode so
     * tryAttack reports nothing done.
     */
    private final boolean chaseTarget(Creature creature, PlayerActor player, int pX, int pY, boolean cooling) {
        if (creature.mode == 1) {
            creature.setAiState((byte) 3);
            // Mode 1 steers only horizontally toward pX; when aligned but the player is outside
            // the attack box, a cooling creature waits in state 0 and a ready one hits.
            if (pX > creature.getX()) {// 如果X坐标小于目标
                if (!creature.moveRight) {// 如果不是向右移动
                    creature.setMoveRight(true);// 设置为向右移动
                }
            } else if (pX < creature.getX()) {// 如果X坐标大于目标
                if (!creature.moveLeft) {// 如果不是向左移动
                    creature.setMoveLeft(true);// 设置为向左移动
                }
            } else if (!isInsideArea(creature, player)) {// X坐标相同且未接触目标
                if (cooling) {
                    creature.setAiState((byte) 0);
                } else {
                    restAfterHit(creature);
                }
            }
            return true;// 返回已经处理状态
        }
        if (creature.mode == 2) {
            creature.setAiState((byte) 3);
            int[] box = creature.facing == 2 ? creature.data.attackBoxLeft : creature.data.attackBoxRight;// 根据生物朝向选取矩形数组
            // The aim point is the centre of the facing's attack box; e.g. box {10,-20,30,40} at
            // creature (100,200) gives sx 125 and sy 200.
            int sy = creature.getY();// 初始化Y坐标和X坐标
            int sx = creature.getX();
            if (box != null) {// 如果矩形数组不为空
                sy += box[1] + (box[3] / 2);// Y坐标加上矩形y+h/2
                sx += box[0] + (box[2] / 2);// X坐标加上矩形x+w/2
            }
            // Mode 2 first closes the vertical gap beyond walkSpeed, then the horizontal one;
            // animOffsetY carries the vertical step.
            if (pY >= sy + creature.walkSpeed) {
                creature.animOffsetY = creature.walkSpeed;
            } else if (pY <= sy - creature.walkSpeed) {
                creature.animOffsetY = -creature.walkSpeed;
            } else {
                creature.animOffsetY = 0;// 不偏移
            }
            // While a vertical step is pending, the creature keeps walking along its facing; the
            // horizontal gap is closed only once pY is within walkSpeed of sy.
            if (creature.animOffsetY != 0) {// 如果上下偏移非零
                if (creature.facing == 2) {
                    creature.setMoveLeft(true);// 向左移动
                } else {
                    creature.setMoveRight(true);// 向右移动
                }
            } else {// 如果上下偏移等于零
                if (pX >= sx + creature.walkSpeed) {
                    if (!creature.moveRight) {// 如果不向右移动
                        creature.setMoveRight(true);// 设置向右移动
                    }
                } else if (pX <= sx - creature.walkSpeed) {
                    if (!creature.moveLeft) {// 如果不向左移动
                        creature.setMoveLeft(true);// 设置向左移动
                    }
                } else {
                    creature.resetState();
                }
                // This runs after any horizontal choice: touching the player while still outside
                // the attack box makes the creature wait in state 0.
                if (TileMover.isOverlappingNow(creature, player)) {
                    if (!isInsideArea(creature, player)) {
                        creature.setAiState((byte) 0);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Uses attackBoxRight for facing 3 and attackBoxLeft otherwise, offset by the creature
     * position and tested against the target body's rectangle; with no box the target is never
     * inside.
     */
    private final boolean isInsideArea(Creature creature, Role target) {
        int[] box = creature.facing == 3 ? creature.data.attackBoxRight : creature.data.attackBoxLeft;
        if (box == null) {
            return false;
        } else {
            return DrawUtil.overlaps(box[0] + creature.getX(), box[1] + creature.getY(), box[2], box[3], target.body.getLeft(), target.body.getTop(), target.body.getWidth(), target.body.getHeight());// 判断两个矩形是否接触
        }
    }

    /**
     * The creature is cooling only when meleeCooldown is nonzero, a hit time was recorded, and no
     * more than meleeCooldown has passed since it; e.g. cooldown 500 and lastTime 1000 is cooling
     * at 1400 but not at 1501.
     */
    private final boolean isCooling(Creature creature, LevelData def) {
        if (def.meleeCooldown == 0) {
            return false;
        } else {
            long currentTime = GameClock.getTime();
            if (currentTime - creature.lastTime > def.meleeCooldown || creature.lastTime == 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Starts the attack, enters aiState 1 and stamps lastTime, which isCooling reads to gate the
     * next hit.
     */
    private final void restAfterHit(Creature creature) {
        creature.beginAttack();
        creature.setAiState((byte) 1);
        creature.lastTime = GameClock.getTime();// 记录当前时间
    }

    /**
     * Returns false when meleeCooldown is 0 or the creature is active, so update falls back to
     * patrol.
     */
    private final boolean tryAttack(Creature creature, LevelData def, PlayerActor player) {
        if (def.meleeCooldown == 0) {// 如果生物发动攻击的间隔时间为0
            return false;
        } else if (creature.isActive()) {
            return false;
        } else {
            boolean inside = isInsideArea(creature, player);// 判断玩家是否在生物攻击判定范围内
            boolean cooling = isCooling(creature, def);// 判断生物是否在冷却时间内
            // Inside the area, a ready creature hits and rests in aiState 1; a cooling one waits in
            // aiState 0.
            if (!cooling) {
                if (inside) {
                    restAfterHit(creature);
                    return true;
                }
            } else {
                if (inside) {
                    creature.setAiState((byte) 0);
                    return true;
                }
            }
            // Chasing needs the chases flag, the player within sightRange and a valid row, and it
            // aims at the player's centre Y.
            if (def.chases && inRange(def, player, creature)) {
                if (isTargetValid(def, player, creature)) {
                    return chaseTarget(creature, player, player.getX(), player.getCenterY(), cooling);
                }
            }
            return false;
        }
    }

    /**
     * Only skill 95 is gated, and it is refused while the player has inputLocked; every other id
     * passes.
     */
    private final boolean checkSkill(int skillId, PlayerActor target) {
        if (skillId != 95 || !target.inputLocked) {
            return true;
        }
        System.out.println("checkSkill faile");
        return false;
    }

    /**
     * Once skillInterval has passed since lastActionTime and the player is in range, tries
     * def.skills rows in order. Each row needs the skill in the creature's entries, a percent roll
     * on column 1, checkSkill and a successful useSkill. The first success stamps lastActionTime
     * and ends the search.
     */
    private final boolean tryUseSkill(Creature creature, LevelData def, PlayerActor player) {
        if (creature.isActive()) {
            return false;
        }
        if (def.skills != null) {
            if (!inRange(def, player, creature)) {
                return false;
            }
            long currentTime = GameClock.getTime();
            if (currentTime - creature.lastActionTime < def.skillInterval) {
                return false;
            }
            for (int i = 0; i < def.skills.length; i++) {

                if (hasSkill(def.skills[i][0], creature.data) && DrawUtil.rollPercent(def.skills[i][1]) && checkSkill(def.skills[i][0], player) && creature.useSkill(def.skills[i][0])) {
                    creature.lastActionTime = GameClock.getTime();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the target to one of eight angles in 45-degree steps, where 0 points toward smaller Y
     * and 90 toward larger X; e.g. a target right of and above the source gives 45, and equal
     * points give 0.
     */
    public static final int directionOf(int sourceX, int sourceY, int targetX, int targetY) {
        if (sourceX == targetX) {
            if (targetY > sourceY) {
                return 180;
            } else {
                return 0;
            }
        } else if (sourceY == targetY) {
            if (targetX > sourceX) {
                return 90;
            } else {
                return 270;
            }
        } else if (targetX > sourceX && targetY < sourceY) {
            return 45;
        } else if (targetX > sourceX && targetY > sourceY) {
            return 135;
        } else if (targetX < sourceX && targetY < sourceY) {
            return 315;
        } else if (targetX < sourceX && targetY > sourceY) {
            return 225;
        }
        return 0;
    }

    /**
     * Negates the horizontal speed when facing 2, so the jump follows the facing.
     */
    private final void jump(Creature creature) {
        if (creature.facing == 2) {
            creature.jump(-creature.jumpSpeedX, creature.jumpSpeedY);
            return;
        }
        creature.jump(creature.jumpSpeedX, creature.jumpSpeedY);
    }

    /**
     * Returns the larger of the two axis gaps from the home point; e.g. dx 30 and dy 70 give 70.
     */
    private final int distanceTo(Creature creature) {
        return Math.max(Math.abs(creature.getX() - creature.homeX), Math.abs(creature.getY() - creature.homeY));
    }

    /**
     * Returns true, meaning nothing to patrol, for mode 0, for an active creature outside mode 2,
     * for zero leashRange or for zero walkSpeed. Otherwise the creature keeps walking along its
     * facing and the method returns false; a negative leashRange walks without a leash.
     */
    private final boolean patrol(Creature creature, LevelData def) {
        if (creature.mode != 0 && (creature.mode == 2 || !creature.isActive()) && def.leashRange != 0) {
            if (creature.walkSpeed == 0) {
                return true;// 返回已经处理状态
            } else {
                creature.animOffsetY = 0;// 偏移清零
                // Past the leash, the last move is undone, the creature turns, and home resets to
                // the current spot, so the next leg is measured from the turning point.
                if (def.leashRange > 0 && distanceTo(creature) > def.leashRange) {
                    creature.undoMove();
                    turnAround(creature);
                    creature.setHome(creature.getX(), creature.getY());// 目标点设为当前坐标
                    return true;
                }
                if (creature.facing == 2 && !creature.moveLeft) {// 如果生物朝向为左，且未设置向左移动
                    creature.setMoveLeft(true);// 设置向左移动
                } else if (creature.facing == 3 && !creature.moveRight) {// 如果生物朝向为右，且未设置向右移动
                    creature.setMoveRight(true);// 设置向右移动
                }
                return false;
            }
        }
        return true;// 返回已经处理状态
    }

    private final void turnAround(Creature creature) {
        creature.setFacing(Role.opposite(creature.facing));
        creature.resetState();
    }

    /**
     * State 0 always turns the creature around. State 2 jumps on a wallJumpChance roll and turns
     * otherwise. State 3 jumps only with a nonzero jumpSpeedY and both chance rolls passing. Other
     * states are ignored.
     */
    public final void onState(int state, Creature creature, LevelData def) {
        switch (state) {
            case 0:
                turnAround(creature);
                return;
            case 2:
                if (!DrawUtil.rollPercent(def.wallJumpChance)) {
                    turnAround(creature);
                    return;
                }
                jump(creature);
                return;
            case 3:
                if (creature.jumpSpeedY == 0 || !DrawUtil.rollPercent(def.wallJumpChance) || !DrawUtil.rollPercent(def.ledgeJumpChance)) {
                    turnAround(creature);
                } else {
                    jump(creature);
                }
                break;
        }
    }

    /**
     * Only an idle mode 1 creature reacts, using the same jump-or-turn rule as state 3.
     */
    public final void onIdle(Creature creature, LevelData def) {
        if (!creature.isActive() && creature.mode == 1) {
            if (creature.jumpSpeedY == 0 || !DrawUtil.rollPercent(def.wallJumpChance) || !DrawUtil.rollPercent(def.ledgeJumpChance)) {
                turnAround(creature);
            } else {
                jump(creature);
            }
        }
    }
}
