/*
 * The player-controlled Role. Key presses and releases set walking, jumping and a queued attack,
 * and each finished attack step advances a combo until a limit or a lack of further input ends it.
 * An optional companion skill (activeSkill) follows the player, switches between auto and manual
 * as the player moves, and takes over the owner when a skill is used. A talk mark is drawn while a
 * dialogue is offered, and the attack key then starts that dialogue instead of attacking. Stats
 * come from the static lastProfile, and the sprite sheets are static and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Role {
    private boolean hasDialogue;
    public SkillScreen activeSkill;
    /**
     * While set, the attack key is forwarded to world.onKeyPress, combos stop at two steps,
     * canControl is false and creatures' skill 95 is refused.
     */
    public boolean inputLocked;
    private boolean attacking;
    public Role target;
    private static SpriteSheet PLAYER_SPRITE;
    private static SpriteSheet NUM_SPRITE;
    public static PlayerStats lastProfile;
    /**
     * Set by pressing 19 in state 3 and cleared on release or when the combo ends; onAttackEnd
     * uses it to chain the next step.
     */
    private boolean attackQueued;
    public static final SpriteSheet JUMP_SPRITE = new SpriteSheet("/res/map/jump.sprite", "/res/map/jump.png");


    /**
     * Null clears the offer; a different dialogue replaces it and resets the talk mark to action
     * 5; passing an equal dialogue again changes nothing.
     */
    public final void setDialogue(Dialogue dialogue) {
        if (dialogue == null) {
            this.dialogue = null;
            hasDialogue = false;
        } else if (this.dialogue == null || !this.dialogue.equals(dialogue)) {
            hasDialogue = true;
            this.dialogue = dialogue;
            NUM_SPRITE.setAction(5);
        }
    }

    /**
     * Draws and steps the shared talk-mark sheet at the body's top-left plus the given offset, and
     * only while a dialogue is offered.
     */
    public final void drawTalkMark(Graphics g, int x, int y) {
        if (hasDialogue) {
            NUM_SPRITE.paint(g, getLeft() + x, getTop() + y);
            NUM_SPRITE.nextFrame();
        }
    }

    static {
        PLAYER_SPRITE = new SpriteSheet("/res/map/player1.sprite", "/res/map/player1.png");
        NUM_SPRITE = new SpriteSheet("/res/map/num.sprite", "/res/map/num.png");
    }

    /**
     * GameScreen.resourceLoader must be ready, because the record for playerId is fetched before
     * anything else.
     */
    public PlayerActor(GameWorld world) {
        super(world, (PropertyRecord) GameScreen.resourceLoader.findDef(GameScreen.playerId, 3));
        jumpSpeedY = -20;
        walkSpeed = 8;
        jumpSpeedX = 8;
        registered = true;
        tag = data.id;
        camp = 0;
        // A stored profile for a different player id is rebuilt before being used as stats.
        if (lastProfile != null && lastProfile.id != GameScreen.playerId) {
            GameScreen.initPlayer();
        }
        // stats is the static lastProfile object itself, so changes made through either name are
        // shared.
        stats = lastProfile;
        startSkill(GameScreen.darlingId);
        ActionObject sprite = new ActionObject();
        sprite.setSprite(PLAYER_SPRITE, 0);
        // One buff row per combo index from 0 to 3; only indices 1 and 3 carry a row.
        int[][][] buffRows = {null, {{26, 100, 0, 8, 0}}, null, {{22, 100, 0, 8, 8}}};
        comboBuffs = new Buff[buffRows.length][];
        for (int r = 0; r < buffRows.length; r++) {
            comboBuffs[r] = GameWorld.toBuffs(buffRows[r]);
        }
        faceAndStand((byte) 3);
    }

    /**
     * A fixed buff is added when PlayerStats allows the item; the item id matters only to
     * canUseItem.
     */
    public final void useItem(int item) {
        if (PlayerStats.canUseItem(stats, item, world)) {
            Buff buff = Buff.create(28, 200, 1000, 0, 0);
            addBuff(buff);
        }
    }

    public final void clearSkill() {
        if (activeSkill != null) {
            world.renderer.removeSprite(activeSkill);
            activeSkill.dispose();
        }
        activeSkill = null;
    }

    /**
     * An id of -1 means no companion. Otherwise the skill takes its grade from the key value of
     * its darlingId, becomes the listener, is registered with the renderer and is placed beside
     * the player.
     */
    public final void startSkill(int skillId) {
        if (skillId == -1) {
            return;
        }
        activeSkill = new SkillScreen(this, world, skillId);
        activeSkill.setGrade(GameScreen.getKeyValue(activeSkill.darlingId));
        listener = activeSkill;
        world.renderer.addSprite(activeSkill);
        refreshSkill();
    }

    public final void refreshSkill() {
        if (activeSkill == null) {
            return;
        }
        activeSkill.setFacing(facing);
        // Places the skill beside the player by its slot delta and hoverOffset, with no queued
        // motion.
        activeSkill.moveTo(getX() + SkillScreen.getSlotDelta(activeSkill.slotIndex), getY() + SkillScreen.hoverOffset, false);
        activeSkill.clearQueue();
    }

    public final void paintRole(Graphics g, int dx, int dy) {
        if (attacking) {
            PLAYER_SPRITE.setSequence(body.getFrame());
            PLAYER_SPRITE.paint(g, getX() + dx - body.getEventX(0), getY() + dy - body.getEventY(0));
        }
    }

    public final void onUpdate() {
    }

    /**
     * Acts only when canMoveBack allows. Standing commands 2, 4 and 13 jump left, right or
     * straight up, each also turning off the skill's auto mode for that direction, and 19 starts
     * the offered dialogue or attacks. In state 3 only 19 acts.
     */
    public final void onKey(int command) {
        if (!canMoveBack()) {
            return;
        }
        switch (state) {
            case State_Stand:
                switch (command) {
                    case 1:
                        return;
                    case 2:
                        setFacing((byte) 2);
                        jump(-jumpSpeedX, jumpSpeedY);
                        if (activeSkill != null) {
                            activeSkill.disableAuto((byte) 2);
                            return;
                        }
                        return;
                    case 4:
                        setFacing((byte) 3);
                        jump(jumpSpeedX, jumpSpeedY);
                        if (activeSkill != null) {
                            activeSkill.disableAuto((byte) 3);
                            return;
                        }
                        return;
                    case 12:
                        return;
                    case 13:
                        jump(0, jumpSpeedY);
                        if (activeSkill != null) {
                            activeSkill.disableAuto(facing);
                            return;
                        }
                        return;
                    case 14:
                        return;
                    case 15:
                        return;
                    case 16:
                        return;
                    case 19:
                        // A pending dialogue takes priority over attacking and is consumed once
                        // started.
                        if (hasDialogue) {
                            world.uiController.startRoot(dialogue);
                            setDialogue(null);
                            return;
                        }
                        attackOrSkip();
                        return;
                    default:
                        return;
                }
            case 3:
                switch (command) {
                    case 19:
                        attackOrSkip();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Only an attacking player reports overlaps with other movers.
     */
    public final boolean checkCollision(TileMover other) {
        if (attacking) {
            return TileMover.isOverlappingMoving(this, other);
        }
        return false;
    }

    public final void onHitWall() {
    }

    /**
     * Locked input forwards key 1 to the world instead of attacking. Otherwise each press adds a
     * requested hit, but only a press at combo step 0 starts the attack; later presses let
     * onAttackEnd continue the combo.
     */
    private void attackOrSkip() {
        if (inputLocked) {
            world.onKeyPress(1);
            return;
        }
        comboHits++;
        if (comboStep == 0) {
            beginAttack();
        }
    }

    public final void onKeyReleased(int command) {
        if (command == 19) {
            // Releasing 19 always cancels the queued attack, whatever the state.
            attackQueued = false;
        }
        // Releasing 15 or 16 while standing stops that walk direction and gives the skill back its
        // auto mode for that side.
        switch (state) {
            case State_Stand:
                switch (command) {
                    case 15:
                        setMoveLeft(false);
                        if (activeSkill != null) {
                            activeSkill.enableAuto((byte) 2);
                            return;
                        }
                        return;
                    case 16:
                        setMoveRight(false);
                        if (activeSkill != null) {
                            activeSkill.enableAuto((byte) 3);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * The threshold is max HP shifted right by one, e.g. max 101 gives 50, and HP below it presses
     * the first slot key.
     */
    public final void checkLowHealth() {
        if (stats.getHpValue() < stats.getMaxHp() >> 1) {
            world.hitButton(SoundIds.slotKeys[0]);
        }
    }

    public final void checkLowMana() {
        // Compares current MP against a third of getMaxMp.
        if (stats.getMp() < stats.getMaxMp() / 3) {
            // E.g. max 100 gives a threshold of 33, so 32 MP presses the second slot key.
            world.hitButton(SoundIds.slotKeys[1]);
        }
    }

    /**
     * Needs canAct. Standing walk presses are ignored against a wall on that side, and in state 3
     * key 19 only queues the next combo step.
     */
    public final void onKeyPressed(int command) {
        if (!canAct) {
            return;
        }
        switch (state) {
            case State_Stand:
                switch (command) {
                    case 15:
                        if (hitLeftWall) {
                            return;
                        }
                        setMoveLeft(true);
                        if (activeSkill != null) {
                            activeSkill.disableAuto((byte) 2);
                            return;
                        }
                        return;
                    case 16:
                        if (hitRightWall) {
                            return;
                        }
                        setMoveRight(true);
                        if (activeSkill != null) {
                            activeSkill.disableAuto((byte) 3);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                switch (command) {
                    case 19:
                        attackQueued = true;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Shows the frame for the current combo step and marks the player as attacking.
     */
    public final void onHurtEnd() {
        updateFrame(true);
        if (!attacking) {
            attacking = true;
        }
    }

    /**
     * Body action is 20 plus comboStep, or 24 plus comboStep when facing 3; the player sheet uses
     * comboStep, or comboStep plus 4. E.g. step 2 facing 3 gives 26 and 6.
     */
    private void updateFrame(boolean resetHurt) {
        setAction(facing == 3 ? comboStep + 24 : 20 + comboStep);
        PLAYER_SPRITE.setAction(facing == 3 ? comboStep + 4 : comboStep);
        setOffset(getX(), getY());
    }

    /**
     * True only in the middle of an attack in state 3 while the body animation has frames left.
     */
    public final boolean hasHealth() {
        return state == 3 && attacking && body.getFramesLeft() > 0;
    }

    /**
     * Resets all combo state and shows the player again, then tells the owner, if any, that the
     * act ended.
     */
    private void endCombo() {
        sliding = false;
        attacking = false;
        comboStep = 0;
        comboHits = 0;
        visible = true;
        attackQueued = false;
        if (owner != null) {
            owner.onActEnd(this);
        }
    }

    private boolean atComboLimit() {
        if (inputLocked) {
            // Locked allows two rows and unlocked allows four before the combo ends.
            if (comboStep >= 2) {
                return true;
            }
        } else if (comboStep >= 4) {
            return true;
        }
        return false;
    }

    /**
     * A blinked end stops the combo. Otherwise comboStep advances; a queued press continues and
     * wraps to step 0 at the limit, extra earlier presses continue below the limit, and anything
     * else ends the combo. E.g. unlocked with comboHits 3 and nothing queued, steps 0, 1 and 2
     * play and then the combo ends.
     */
    public final void onAttackEnd(boolean blinked) {
        visible = true;
        onRemove();
        if (blinked) {
            endCombo();
            return;
        }
        comboStep++;
        if (attackQueued) {
            if (atComboLimit()) {
                comboStep = 0;
            }
            attackQueued = false;
            updateFrame(false);
        } else if (comboStep < comboHits && !atComboLimit()) {
            updateFrame(false);
        } else {
            endCombo();
            resetState();
        }
    }

    /**
     * Plays action 12 when facing 2 and 13 otherwise, then reports the loss to the world.
     */
    public final void onDeath() {
        setAction(facing == 2 ? 12 : 13);
        world.onLose();
    }

    /**
     * Applies stat growth, ends the current action and replaces all buffs with a single fixed
     * buff.
     */
    public final void onDie() {
        stats.applyGrowth();
        endAction(false);
        clearBuffs();
        Buff b = Buff.create(8, 100, 5000, 0, 0);
        addBuff(b);
    }

    public final void onMove(int dx, int dy) {
        System.out.println("startSkill");
        // With no darling there is no skill to hand the move to.
        if (activeSkill != null) {
            activeSkill.onMove(dx, dy);
        }
    }

    public final void onStateLeave() {
        acceleration = 3;
        sliding = false;
    }

    public final void onSkillActEnd(boolean blocked) {
    }

    /**
     * Delegates to the companion skill; on success, any owner is handed to the skill and cleared
     * on the player.
     */
    public final boolean useSkill(int skillId) {
        if (activeSkill == null || !activeSkill.useSkill(skillId)) {
            return false;
        }
        if (owner != null) {
            activeSkill.owner = owner;
            owner = null;
        }
        return true;
    }

    /**
     * Locked input forbids control regardless of the Role rules.
     */
    public final boolean canControl() {
        if (inputLocked) {
            return false;
        }
        return super.canControl();
    }
}
