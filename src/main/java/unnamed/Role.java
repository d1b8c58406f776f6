/*
 * Abstract base for a fighting character on the tile map. It runs a state machine whose changes go
 * through setState: stand 1, attack 3, hit-back 4 and 8, invincible 5, dying 6, state 9, skill 7
 * and scripted hold 10. Each tick enters at initState, which handles held move orders or hit-back
 * motion, then ticks timed buffs and calls the subclass's onUpdate. Animation and movement
 * callbacks (onActionEnd, onMoveEnd, onStop, onTurn) move the role between states. Damage goes
 * through takeHit and applyDamage into stats, and a role with no HP passes through endAction into
 * state 6. Skill projectiles are spawned as ActorSprite objects by the static spawnSkillEffects
 * and applySkillEffect.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements both listener interfaces so it can receive its own body's animation callbacks (the
 * constructor sets body.listener to this) and the end event of the death-effect mover created in
 * showDeathEffect.
 */
public abstract class Role extends TileMover implements GameListener, ScreenListener {

	/**
	 * The states 3, 6, 8 and 9 have no constant and appear as literals throughout the class.
	 */
	public static final byte State_Stand = 1;
	public static final byte State_HitBack = 4;
	public static final byte State_Skill = 7;
	public static final byte State_Action = 10;
	public static final byte State_Invincible = 5;
	public boolean canAct = true;
	/**
	 * Set by setAction each time the body's action changes; moveInput applies frame offsets
	 * relative to this point.
	 */
	private int originX;
	private int originY;
	public String name;
	/**
	 * Camps 0, 3 and 4 put their projectiles on layer 1. Camp 0 is cast to PlayerActor on HP and
	 * MP loss. Camp 2 calls world.onLose on entering state 6. Camp 1 shows the death effect there.
	 * Camp 3 takes its standing action from SkillScreen.
	 */
	public byte camp; // 阵营，0 为玩家
	public boolean dead;
	private int holdDuration;// 进入　states_hold状态的时间
	private int holdTimer;// 计时
	/**
	 * Action set when the hold ends; -1 keeps the current action.
	 */
	private int holdAction;
	public PlayerStats stats;
	public boolean moveLeft;
	public boolean moveRight;
	public ScreenListener owner;
	public byte state;
	public int comboStep;
	public int comboHits;// hits asked for: a script act (Creature) or fire presses (PlayerActor)
	public int tag;
	/**
	 * One row of buffs per combo step, indexed by comboStep. applyCellBuffs skips a null row.
	 */
	public Buff[][] comboBuffs;
	/**
	 * Mode 0 bounces by flipping vertical speed. Modes 1 and 2 flip horizontal speed instead. Only
	 * mode 1 has friction applied in updateHitBack.
	 */
	private int hitBackMode;
	/**
	 * Shared by every role and loaded when the class initialises; each call to createDeathEffect
	 * wraps it in a new ActionObject.
	 */
	private static SpriteSheet deathSprite = new SpriteSheet("/res/map/death.sprite",
			"/res/map/death.png");

	/**
	 * record is read after the super call, so it must be non-null. The initial state field is 0,
	 * so this first setState is not refused by the State_Action guard.
	 */
	public Role(GameWorld world, PropertyRecord record) {
		super(buildSprite(record, world), world);
		this.walkSpeed = 4;
		this.velocity = 0;
		this.setState(State_Stand);
		this.body.listener = this;
		this.data = record;
		this.body.playMode = 1;
		this.dead = false;
		this.stunned = false;
		this.camp = record.camp;
	}

	/**
	 * Screen-relative position of the jump effect. -1 marks that none is playing; jump sets it and
	 * paintEffect clears it.
	 */
	private int effectX = -1;
	private int effectY = -1;
	public PropertyRecord data;

	public boolean stunned; // 眩晕
	/**
	 * resetState comes first, and it does nothing if a hold is already running. Without an owner
	 * the state stays Stand and the hold never ticks, because tickHold only runs in State_Action.
	 * setState has no branch for State_Action, so the action set here is kept.
	 */
	public final void startHold(int action, int duration, int endAction,
			ScreenListener owner) {
		this.resetState();
		this.owner = owner;
		this.body.setAction(action);// 状态
		this.holdDuration = duration;// 等待时间
		this.holdTimer = 0;
		this.holdAction = endAction;
		if (this.owner != null) {
			this.setState(State_Action);
		}
	}

	/**
	 * Runs once per onActionEnd() call while in State_Action. With duration 30 the hold ends on the
	 * 30th tick, and owner.onEvent runs after the state is back to Stand. owner must be non-null
	 * here; startHold only enters State_Action when an owner is given.
	 */
	private void tickHold() {
		if (this.holdDuration > 0) {
			++this.holdTimer;
			if (this.holdTimer >= this.holdDuration) {
				// The field is written directly because setState refuses every change while the
				// state is State_Action. Clearing it first lets setState run its Stand branch
				// normally.
				this.state = State_Stand;
				this.setState(this.state);
				if (this.holdAction != -1) {
					this.body.setAction(this.holdAction);
				}

				this.owner.onEvent(this);
				this.holdDuration = 0;
			}
		}

	}

	/**
	 * Each call returns a fresh ActionObject over the shared death sprite, starting at action 0.
	 */
	public final ActionObject createDeathEffect() {
		ActionObject action = new ActionObject();
		action.setSprite(deathSprite, 0);
		action.playMode = 1;
		return action;
	}

	/**
	 * Returns null for a null record. Attack boxes missing from the record are derived from
	 * actions 12 and 13, the default skill actions for facing 2 and 3. The box is the first frame
	 * whose part 0 has a positive width, stored as {x, y, width, height}. Example: if frame 0 of
	 * action 12 has width 0 and frame 1 has width 20, frame 1 gives the box. The record itself is
	 * changed, so later roles built from it skip the scan.
	 */
	public static final ActionObject buildSprite(PropertyRecord record, GameWorld world) {
		if (record == null) {
			return null;
		} else {
			ActionObject action = new ActionObject();
			SpriteSheet sprite = world.loadSprite(record.spritePath, record.imagePath,
					record.camp == 1 || record.camp == 2);

			int frame;
			int frameCount;
			int width;
			// A sheet with 12 or fewer actions leaves attackBoxLeft null.
			if (record.attackBoxLeft == null && sprite.actionCount > 12) {
				frameCount = sprite.getFrameCountOf(12);

				for (frame = 0; frame < frameCount; ++frame) {
					width = sprite.getPartWidth(12, frame, 0);
					if (width > 0) {
						record.attackBoxLeft = new int[] { sprite.getPartX(12, frame, 0),
								sprite.getPartY(12, frame, 0), width,
								sprite.getPartHeight(12, frame, 0) };
						break;
					}
				}
			}

			if (record.attackBoxRight == null && sprite.actionCount > 13) {
				frameCount = sprite.getFrameCountOf(13);

				for (frame = 0; frame < frameCount; ++frame) {
					width = sprite.getPartWidth(13, frame, 0);
					if (width > 0) {
						record.attackBoxRight = new int[] { sprite.getPartX(13, frame, 0),
								sprite.getPartY(13, frame, 0), width,
								sprite.getPartHeight(13, frame, 0) };
						break;
					}
				}
			}

			action.setSprite(sprite, 0);
			action.playMode = 1;
			return action;
		}
	}

	/**
	 * Refused while holding. Leaving attack state 3 calls onAttackEnd(true) here, because setState
	 * only calls onAttackEnd when the new state is not Stand.
	 */
	public final void resetState() {
		if (this.state == State_Action) {
			System.out.println("试图强制改变state setStand  but state =State_Action role id="
					+ this.flags);
			return;
		}
		this.moveLeft = false;
		this.moveRight = false;
		this.animOffsetX = 0;
		if (this.state == 3) {
			this.onAttackEnd(true);
		}

		this.setState(State_Stand);
	}

	/**
	 * Only enters state 3 once; a repeat call while already attacking does nothing, including
	 * onHurtEnd.
	 */
	public final void beginAttack() {
		if (this.state != 3) {
			this.setState((byte) 3);
			this.onHurtEnd();
		}
	}

	/**
	 * Only a camp-0 role can be busy. takeHit uses this to flash such a role instead of changing
	 * its state.
	 */
	public final boolean isPlayerBusy() {
		return this.camp == 0 && (this.isActive() || this.state == 3);
	}

	/**
	 * False while the body is hidden, the role is dead, or it is in state 6, 9 or invincible.
	 */
	public boolean canControl() {
		return this.body.visible && !this.dead && this.state != 6
				&& this.state != 9 && this.state != State_Invincible;
	}

	public boolean hasHealth() {
		return this.body.visible && this.stats.getAttack() > 0;
	}

	public final boolean canMoveBack() {
		return this.body.visible && this.state == State_Stand && this.canAct;
	}

	public final boolean isAttacking() {
		return this.state == 3 || this.state == State_Skill;
	}

	public abstract void paintRole(Graphics g, int x, int y);

	public abstract void onUpdate();

	public abstract void onDeath();

	public abstract void onHurtEnd();

	public abstract void onMove(int x, int y);

	public abstract void onAttackEnd(boolean flag);

	public abstract void onSkillActEnd(boolean flag);

	public abstract boolean checkCollision(TileMover other);

	/**
	 * Loads the default hit sprite once. It must be loaded before a non-player role is hit without
	 * a hitDef, since takeHit copies it into effectSprite.
	 */
	public static final void loadActionSprite() {
		if (actionSprite == null) {
			actionSprite = new SpriteSheet("/res/map/actaction.sprite",
					"/res/map/actaction.png");
		}

	}

	/**
	 * Drawing order: a back buff, then the body unless suspended, then a front buff, then the jump
	 * effect, then the subclass overlay, then the hit effect. The hit effect advances one frame
	 * per paint and stops after its last frame.
	 */
	public final void paint(Graphics g, int x, int y) {
		if (this.activeBuff != null && !this.activeBuff.inFront) {
			this.paintBuff(g, x, y);
		}

		if (!this.suspended) {
			this.body.paint(g, x, y);
		}

		if (this.activeBuff != null && this.activeBuff.inFront) {
			this.paintBuff(g, x, y);
		}

		paintEffect(g, x, y);

		this.paintRole(g, x, y);
		if (this.effectPlaying) {
			this.effectSprite.setAction(this.effectIndex);
			this.effectSprite.setFrame(this.effectFrame);
			// effectDrawX and effectDrawY were fixed at hit time from the renderer offset, so the
			// hit effect ignores the x and y passed to this call.
			this.effectSprite.paint(g, this.effectDrawX, this.effectDrawY);
			++this.effectFrame;
			if (this.effectFrame >= this.effectSprite.getFrameCount()) {
				this.effectPlaying = false;
			}
		}

	}

	/**
	 * Positions the effect with attackX and attackY using the buff's flags as the anchor, and
	 * advances its sprite by one frame on each paint.
	 */
	private void paintBuff(Graphics g, int x, int y) {
		if (this.activeBuff.effect != null) {
			int drawX = x + attackX(this, this.activeBuff.flags);
			int drawY = y + attackY(this, this.activeBuff.flags);
			this.activeBuff.effect.getSprite(this.world).paint(g, drawX, drawY);
			this.activeBuff.effect.getSprite(this.world).nextFrame();
		}

	}

	private int maxJumps = 2;// 最大跳跃次数，超过这个次数就不能再跳
	private int jumpCount;// 计算 已经跳跃的次数

	private SpriteSheet effectSprite;// 受击时显示的动画
	private static SpriteSheet actionSprite; // 受击时显示的默认动画
	private int effectIndex;
	private int effectFrame;
	private int effectDrawX;
	private int effectDrawY;
	private boolean effectPlaying;
	/**
	 * Created by addBuff on the first timed buff it keeps.
	 */
	public Vector<Buff> buffs;// Buff 集合
	/**
	 * The only buff whose effect sprite is drawn: the latest kept buff that has an effect, or
	 * after a removal the first remaining buff with one.
	 */
	private Buff activeBuff;

	/**
	 * A buff of category 1 is ignored on a dead or stunned role. Every accepted buff is applied once
	 * at once; it is kept only when timed is set and its duration (ms) are not 1. A kept buff with an
	 * existing id replaces the old entry in place, without a second applyBuffStart call.
	 */
	public final void addBuff(Buff buff) {
		if (buff != null) {
			if (buff.category != 1 || !this.dead && !this.stunned) {
				this.world.applyBuffEffect(buff, null, this);
				if (buff.duration != 1 && buff.timed) {
					// Stamping the time now means tickBuffs first applies this buff again 1000 ms
					// later.
					buff.timestamp = GameClock.getTime();
					if (this.buffs != null) {
						for (int index = 0; index < this.buffs.size(); ++index) {
							Buff existing = this.buffs.elementAt(index);
							if (buff.id == existing.id) {
								this.buffs.setElementAt(buff, index);
								if (buff.effect != null) {
									this.activeBuff = buff;
								}

								return;
							}
						}
					}

					if (buff.effect != null) {
						this.activeBuff = buff;
					}

					if (this.buffs == null) {
						this.buffs = new Vector<Buff>();
					}

					this.buffs.addElement(buff);
					this.world.applyBuffStart(buff, null, this);
				}
			}
		}
	}

	/**
	 * After each removal, decrementing index brings it back to 0, so every buff is ended before it
	 * is dropped.
	 */
	public final void clearBuffs() {
		if (this.buffs != null && this.buffs.size() > 0) {
			for (int index = 0; index < this.buffs.size(); ++index) {
				Buff buff = this.buffs.elementAt(index);
				this.world.applyBuffEnd(buff, null, this);
				this.buffs.removeElementAt(index);
				--index;
			}
		}

		this.activeBuff = null;
	}

	/**
	 * Removes only the first buff with this id. If that buff was the one drawn, another buff with
	 * an effect is chosen.
	 */
	public final void removeBuff(int id) {
		boolean wasActive = false;
		if (this.buffs != null && this.buffs.size() > 0) {
			for (int index = 0; index < this.buffs.size(); ++index) {
				Buff buff = this.buffs.elementAt(index);
				if (buff.id == id) {
					System.out.println("removeBuff" + buff.name);
					this.world.applyBuffEnd(buff, null, this);
					this.buffs.removeElementAt(index);
					if (this.activeBuff != null && buff.id == this.activeBuff.id) {
						this.activeBuff = null;
						wasActive = true;
					}
					break;
				}
			}
		}

		if (wasActive) {
			this.refreshActiveBuff();
		}

	}

	/**
	 * Takes the first buff in list order that has an effect. activeBuff stays as it was (null from
	 * both callers) when none is found.
	 */
	private final void refreshActiveBuff() {
		if (this.buffs != null && this.buffs.size() > 0) {
			for (int index = 0; index < this.buffs.size(); ++index) {
				Buff buff = this.buffs.elementAt(index);
				if (buff.effect != null) {
					this.activeBuff = buff;
					return;
				}
			}
		}

	}

	/**
	 * Applies each buff once per elapsed 1000 ms and lowers its duration (ms) by 1000; a duration of -1
	 * never expires. Example: a duration of 3000 is applied at 1 s, 2 s and 3 s and removed on the
	 * third tick.
	 */
	private final void tickBuffs() {
		boolean wasActive = false;
		long now;
		if (this.buffs != null && this.buffs.size() > 0) {
			now = GameClock.getTime();

			for (int index = 0; index < this.buffs.size(); ++index) {
				Buff buff = this.buffs.elementAt(index);
				if (now - buff.timestamp >= 1000L) {
					this.world.applyBuffEffect(buff, this, this);
					// The timestamp is reset to the current time rather than advanced by 1000.
					// Example: a check at 1300 ms starts the next second from 1300.
					buff.timestamp = GameClock.getTime();
					if (buff.duration != -1) {
						buff.duration -= 1000;
						if (buff.duration <= 0) {
							this.world.applyBuffEnd(buff, null, this);
							if (this.activeBuff != null
									&& buff.id == this.activeBuff.id) {
								this.activeBuff = null;
								wasActive = true;
							}

							this.buffs.removeElementAt(index);
						}
					}
				}
			}
		}

		if (wasActive) {
			this.refreshActiveBuff();
		}

	}

	/**
	 * animated is cleared every tick and only set again by handleMoveOrder, when a held move order
	 * starts walking.
	 */
	public final void initState() {
		this.animated = false;
		switch (this.state) {
		case Role.State_Stand:
			this.handleMoveOrder();
			break;
		case State_HitBack:
		case 8:
			this.updateHitBack();
		}

		this.tickBuffs();
		this.onUpdate();
	}

	/**
	 * Left takes priority over right. Actions 1 and 3 are the walk actions. No move starts while
	 * isActive is true.
	 */
	private void handleMoveOrder() {
		if (this.moveLeft && !this.isActive()) {
			this.animated = true;
			this.setAction(1);
		} else {
			if (this.moveRight && !this.isActive()) {
				this.animated = true;
				this.setAction(3);
			}

		}
	}

	private int knockTarget;
	private int knockDistance;
	private boolean knocking;

	/**
	 * Walks the role toward targetX with animOffsetX set to the distance. Example: at x 100 with
	 * target 60, it faces 2 and moves left; updateKnock keeps pushing until x is 60 or less.
	 * resetState does nothing if a hold is running.
	 */
	public final void knockBack(int distance, int targetX) {
		this.knockDistance = distance;
		this.knocking = true;
		this.resetAll();
		this.resetState();
		if (targetX < this.getX()) {
			this.setMoveLeft(true);
			this.animOffsetX = -distance;
		} else {
			this.setMoveRight(true);
			this.animOffsetX = distance;
		}

		this.knockTarget = targetX;
	}

	/**
	 * Returns false while still short of the target and true once the knock is done or none was
	 * started. It relies on the facing set by setMoveLeft (2) or setMoveRight (3). A target equal
	 * to the start x moves right, then finishes on the first check.
	 */
	public final boolean updateKnock() {
		if (this.knocking) {
			if (this.facing == 2) {
				if (this.getX() > this.knockTarget) {
					this.moveLeft = true;
					this.animOffsetX = -this.knockDistance;
					return false;
				}
			} else if (this.facing == 3 && this.getX() < this.knockTarget) {
				this.moveRight = true;
				this.animOffsetX = this.knockDistance;
				return false;
			}

			this.knockDistance = 0;
			this.knocking = false;
			this.resetState();
			return true;
		} else {
			return true;
		}
	}

	public final void faceAndStand(byte style) {
		this.setFacing(style);
		this.setAction(slotOffsetFor(style, this.camp));
	}

	/**
	 * The origin is only recorded when the action really changes, so frame offsets from moveInput
	 * stay relative to where the current action began.
	 */
	public final void setAction(int index) {
		if (this.body != null && this.body.getAction() != index) {
			this.setOffset(this.getX(), this.getY());
		}
		super.setAction(index);

	}

	/**
	 * Called when the body's animation finishes. Stand, default and State_Action fall through to
	 * the air handling below; the other states return.
	 */
	public final void onActionEnd() {
		switch (this.state) {
		case Role.State_Stand:
		default:
			break;
		case 3:
			this.snapToTileY();
			this.onAttackEnd(false);
			return;
		case State_Invincible:
			this.endAction(false);
			return;
		case 6:
			// Camp 1 only hides its body here. Its state 6 to 9 step comes from onEvent, which
			// showDeathEffect registers with the death-effect mover.
			if (this.camp != 1) {
				this.setState((byte) 9);
				this.onDeath();
			} else {
				this.body.visible = false;
			}
			return;
		case State_Skill:
			this.endAction(false);
			this.onSkillActEnd(false);
			return;
		case State_HitBack:
		case 8:
			return;
		case State_Action:
			tickHold();
		}

		// Advances the air phase when its animation ends: phase 1 goes to 4 and phase 2 goes to 3.
		// Phase 5 clears all movement and notifies the owner through onJumpEnd.
		if (this.isActive()) {
			switch (this.actionState) {
			case 1:
				this.actionState = 4;
				this.applyIdleAnim();
				return;
			case 2:
				this.actionState = 3;
				this.applyIdleAnim();
				return;
			case 5:
				this.resetAll();
				this.applyIdleAnim();
				if (this.owner != null) {
					this.owner.onJumpEnd(this);
				}
			case 3:
			case 4:
			}

		}
	}

	/**
	 * In hit-back 4, the role bounces when the tile under it is outside the map or has floor.
	 * State 8 ends the hit-back. Other states stop horizontal and vertical motion.
	 */
	public final void onMoveEnd(boolean flag) {
		if (this.state == State_HitBack) {
			this.onHitBack(this.world.renderer.isOutside(this.tileY,
					this.tileX)
					|| this.world.renderer.hasFloor(this.tileY, this.tileX));
		} else if (this.state == 8) {
			this.endAction(false);
		} else {
			this.baseOffset = 0;
			this.velocity = 0;
			this.hitLeftWall = false;
			this.hitRightWall = false;
			if (this.isActive()) {
				this.applyIdleAnim();
			}

		}
	}

	public abstract void onStateLeave();

	/**
	 * With no HP left, die true calls onDeath directly, while false enters the dying state 6 and
	 * its animation. Every call in this class passes false.
	 */
	public final void endAction(boolean die) {
		this.onStateLeave();
		this.resetAll();
		this.snapToTileY();
		if (this.stats != null && this.stats.getHpValue() <= 0) {
			if (die) {
				this.onDeath();
			} else {
				this.setState((byte) 6);
			}
		} else {
			this.setState(State_Stand);
		}

	}

	/**
	 * Phase 1 starts a new jump; unlike resetAll it keeps jumpCount and speeds.
	 */
	private void resetMoveFlags() {
		this.moveLeft = false;
		this.moveRight = false;
		this.animOffsetX = 0;
		this.actionState = 1;
	}

	/**
	 * Zeroing jumpCount is the only way a role gets its jumps back.
	 */
	private void resetAll() {
		this.moveLeft = false;
		this.moveRight = false;
		this.animOffsetX = 0;
		this.baseOffset = 0;
		this.velocity = 0;
		this.actionState = 0;
		this.jumpCount = 0;
	}

	public abstract boolean useSkill(int skill);

	/**
	 * comboStep must be a valid index of comboBuffs. Each buff is applied to target with this role
	 * as the source.
	 */
	public final void applyCellBuffs(Role target) {
		if (this.comboBuffs != null && this.comboBuffs[this.comboStep] != null) {
			for (int index = 0; index < this.comboBuffs[this.comboStep].length; ++index) {
				this.world.applyBuffEffect(this.comboBuffs[this.comboStep][index], this, target);
			}
		}

	}

	/**
	 * The last skill accepted by applySkill.
	 */
	public SprayEmitter attackInfo;

	/**
	 * Turns toward target; an equal x or a null target keeps the facing.
	 */
	public final void faceTarget(Role target) {
		if (target != null) {
			if (target.getX() > this.getX()) {
				this.setFacing((byte) 3);
			}

			if (target.getX() < this.getX()) {
				this.setFacing((byte) 2);
			}
		}
	}

	/**
	 * Returns false and changes nothing for a null or simple skill. frames, when given, must hold
	 * at least 3 entries, where [1] and [2] are the actions for facing 2 and 3. Example: frames
	 * {0, 20, 21} with facing 3 plays action 21. If either entry is 0, actions 12 and 13 are used.
	 */
	public final boolean applySkill(SprayEmitter skill, Role target, int[] frames) {
		if (skill == null) {
			return false;
		} else if (skill.isSimple) {
			return false;
		} else {
			this.attackInfo = skill;
			this.faceTarget(target);

			// followTarget uses target without a null check, so target must be non-null when
			// burstSpecs are present. Entries with a zero direction take this cast's direction
			// (see SprayEmitter.expandShots); the specs themselves are not changed.
			if (skill.followTarget && skill.burstSpecs != null) {
				skill.aimDirection = ActorController.directionOf(this.getX(), this.getY(),
						target.getX(), target.getY());
			}

			int step;
			if (frames != null && frames[1] != 0 && frames[2] != 0) {
				step = this.facing == 2 ? frames[1] : frames[2];
			} else {
				step = this.facing == 2 ? 12 : 13;
			}

			this.setAction(step);
			this.setState(State_Skill);
			return true;
		}
	}

	/**
	 * Anchor 4 puts x one body width ahead of getX in the facing direction. Any other anchor uses
	 * the body centre.
	 */
	private static final int attackX(Role role, int anchor) {
		int x = role.getCenterX();
		switch (anchor) {
		case 4:
			if (role.facing == 2) {
				x = role.getX() - role.body.getWidth();
			} else {
				x = role.getX() + role.body.getWidth();
			}
			break;
		default:
			;
		}

		return x;
	}

	/**
	 * Anchor 1 uses getY. Any other anchor uses the body centre.
	 */
	private static final int attackY(Role role, int anchor) {
		int y = role.getCenterY();
		switch (anchor) {
		case 1:
			y = role.getY();
			break;
		default:
			;
		}

		return y;
	}

	// 从起始行向下找到第一个阻挡或平台格子，返回其上一行
	private static final int findEdge(int column, int startRow, Renderer grid) {
		// Example: with start row 5, free rows 6 and 7, and floor at row 8, the loop stops at 8
		// and 7 is returned. If row 6 is already outside the grid, 5 is returned.
		int row;
		for (row = startRow + 1; !grid.isOutside(row, column)
				&& !grid.hasFloor(row, column); ++row) {
		}

		return row - 1;
	}

	/**
	 * Chooses a pattern by skill.flags and returns false for any value it does not handle.
	 */
	public static final boolean spawnSkillEffects(Role role, GameWorld world,
			SprayEmitter skill) {
		int x = role.getX();
		boolean isPlayer = role.camp == 0 || role.camp == 3 || role.camp == 4;
		int index;
		// One actor, since the loop runs only for index 1. It is thrown from one body width ahead
		// at half height, with upward speed 16 and sideways 8.
		if (skill.flags == 2) {
			int anchorX = 0;
			ActorSprite actor;
			for (index = 1; index < 2; ++index) {
				actor = new ActorSprite(world, skill.spriteDef);
				anchorX = x
						+ (role.facing == 2 ? -role.body.getWidth() : role.body.getWidth());
				actor.setAnchor(anchorX, role.getY() - role.body.getHeight() / 2);
				actor.mirrored = role.facing == 3;
				actor.velocity = -16;
				actor.landingRow = role.tileY;
				actor.baseOffset = role.facing == 2 ? -8 : 8;
				actor.enabled = true;
				actor.blocked = false;
				actor.actionState = 3;
				actor.bind(skill, role);
				actor.reversible = false;
				actor.layer = isPlayer ? 1 : 0;
				actor.repeating = true;
				actor.restart();
				world.addProjectile(actor, true);
			}

			return true;
		}

		// Spawns 1 actor for flag 93 and 3 for flag 94, every third column ahead, each centred on
		// the tile above the first floor. Example: at tileX 10 facing 3 with flag 94, the columns
		// are 13, 16 and 19.
		if (skill.flags == 93 || skill.flags == 94) {
			byte count = 2;
			if (skill.flags == 94) {
				count = 4;
			}

			for (index = 1; index < count; ++index) {
				ActorSprite actor = new ActorSprite(world, skill.spriteDef);
				int column = role.tileX
						+ (role.facing == 2 ? -index * 3 : index * 3);
				int edgeRow = findEdge(column, role.tileY, world.renderer);
				actor.setAnchor(column * 16 + 8, edgeRow * 16 + 8);
				actor.bind(skill, role);
				actor.layer = isPlayer ? 1 : 0;
				actor.restart();
				actor.repeating = false;
				world.addProjectile(actor, true);
			}
			return true;
		}
		if (skill.flags == 3 || skill.flags == 71) {
			// Three drops at 40, 80 and 120 px ahead, starting 32, 64 and 96 px above viewY.
			for (index = 1; index < 4; ++index) {
				ActorSprite actor = new ActorSprite(world, skill.spriteDef);
				actor.setAnchor(
						x + (role.facing == 2 ? -index * 40 : index * 40),
						world.renderer.viewY - (index - 1) * 32 - 32);
				actor.velocity = 32;
				actor.baseOffset = 0;
				actor.landingRow = role.tileY;
				actor.enabled = true;
				actor.blocked = false;
				actor.actionState = 3;
				actor.reversible = false;
				actor.bind(skill, role);
				actor.layer = isPlayer ? 1 : 0;
				actor.repeating = true;
				actor.restart();
				world.addProjectile(actor, true);
			}
			return true;
		}
		// Three actors leave the same point with sideways speeds of 4, 8 and 12 and delays of 0, 8
		// and 16.
		if (skill.flags == 4) {
			int startX = x + (role.facing == 2 ? -role.body.getWidth() : role.body.getWidth());
			for (index = 1; index < 4; ++index) {
				ActorSprite actor = new ActorSprite(world, skill.spriteDef);
				actor.setAnchor(startX, role.getY() - 16);
				actor.velocity = -16;
				actor.landingRow = role.tileY;
				actor.baseOffset = role.facing == 2 ? -4 * index : 4 * index;
				actor.setDelay((index - 1) * 8);
				actor.enabled = true;
				actor.actionState = 4;
				actor.reversible = false;
				actor.bind(skill, role);
				actor.layer = isPlayer ? 1 : 0;
				actor.repeating = true;
				actor.restart();
				world.addProjectile(actor, true);
			}
			return true;
		}
		// Three actors appear at the role's y, 50, 100 and 150 px ahead, with delays of 0, 4 and
		// 8.
		if (skill.flags == 1) {
			for (index = 1; index < 4; ++index) {
				ActorSprite actor = new ActorSprite(world, skill.spriteDef);
				actor.setAnchor(
						x + (role.facing == 2 ? -index * 50 : index * 50),
						role.getY());
				actor.setDelay((index - 1) * 4);
				actor.bind(skill, role);
				actor.layer = isPlayer ? 1 : 0;
				actor.restart();
				actor.repeating = false;
				world.addProjectile(actor, true);
			}
			return true;
		}
		// One actor at the role's x and half its height, mirrored when facing 3.
		if (skill.flags == 6) {
			ActorSprite actor = new ActorSprite(world, skill.spriteDef);
			actor.mirrored = role.facing == 3;
			actor.repeating = false;
			actor.setAnchor(x, role.getY() - role.body.getHeight() / 2);
			actor.bind(skill, role);
			actor.layer = isPlayer ? 1 : 0;
			actor.restart();
			world.addProjectile(actor, true);
			return true;
		}
		// One actor falls at speed 32 from viewY at one body width ahead, stopping at the role's
		// row.
		if (skill.flags == 9 || skill.flags == 7) {
			for (index = 1; index < 2; ++index) {
				ActorSprite actor = new ActorSprite(world, skill.spriteDef);
				actor.setAnchor(x
						+ (role.facing == 2 ? -index * role.body.getWidth() : index
								* role.body.getWidth()),
						world.renderer.viewY - (index - 1) * 40);
				actor.velocity = 32;
				actor.baseOffset = 0;
				actor.enabled = true;
				actor.landingRow = role.tileY;
				actor.blocked = false;
				actor.actionState = 3;
				actor.bind(skill, role);
				actor.layer = isPlayer ? 1 : 0;
				actor.repeating = true;
				actor.reversible = false;
				actor.restart();
				world.addProjectile(actor, true);
			}
			return true;
		}

		return false;
	}

	/**
	 * The anchor comes from skill.level through attackX and attackY. Flag 95 moves it to the
	 * target's column, above the floor under the target, so target must be non-null for that flag.
	 */
	public static final void applySkillEffect(Role role, Role target, SprayEmitter skill,
			int hitValue, int hitFlags) {
		if (skill.spriteDef == null) {
			return;
		}
		int x = attackX(role, skill.level);
		int y = attackY(role, skill.level);
		if (skill.flags == 95) {
			int column = target.tileX;
			int edgeRow = findEdge(column, target.tileY, target.world.renderer);
			x = column * 16 + 8;
			y = edgeRow * 16 + 8;
		}
		if (skill.burstSpecs != null) {
			// Each expanded row reads {sideways speed, vertical speed, dx, dy} relative to the
			// anchor. The anchor and speeds are set after the actor is added to the world.
			int[][] entries = skill.expandShots();
			if (entries != null && skill.spriteDef != null) {
				for (int i = 0; i < entries.length; ++i) {
					ActorSprite actor = new ActorSprite(role.world, skill.spriteDef);
					actor.enabled = skill.looping;
					actor.bind(skill, role);
					if (role.camp == 0 || role.camp == 3
									|| role.camp == 4) {
						actor.layer = 1;
					} else {
						actor.layer = 0;
					}

					actor.restart();
					role.world.addProjectile(actor, true);
					actor.setAnchor(x + entries[i][2], y + entries[i][3]);
					actor.velocity = entries[i][1];
					actor.baseOffset = entries[i][0];
					// With followTarget and facing 3, sideways speed is made positive and the
					// sprite is mirrored unless its definition is hidden.
					if (role.facing == 3 && skill.followTarget) {
						if (actor.baseOffset < 0) {
							actor.baseOffset = -actor.baseOffset;
						}
						if (!skill.spriteDef.hidden) {
							actor.mirrored = true;
						}
					}
				}
			}

			return;
		}

		if (skill.spriteDef != null) {
			ActorSprite actor = new ActorSprite(role.world, skill.spriteDef);
			actor.repeating = false;
			if (!skill.spriteDef.hidden && role.facing == 3) {
				actor.mirrored = true;
			}

			actor.bind(skill, role);
			if (role.camp == 0 || role.camp == 3
							|| role.camp == 4) {
				actor.layer = 1;
			} else {
				actor.layer = 0;
			}

			actor.restart();
			role.world.addProjectile(actor, true);
			actor.setAnchor(x, y);
		}

	}

	/**
	 * JUMP_SPRITE is shared and static, so every role advances the same frame counter. The effect
	 * clears at the second-to-last frame index.
	 */
	private void paintEffect(Graphics g, int x, int y) {
		if (this.effectX != -1 && this.effectY != -1) {
			PlayerActor.JUMP_SPRITE.paint(g, this.effectX + x, this.effectY
					+ y);
			PlayerActor.JUMP_SPRITE.nextFrame();
			if (PlayerActor.JUMP_SPRITE.frame >= PlayerActor.JUMP_SPRITE.getFrameCount() - 1) {
				this.effectX = -1;
				this.effectY = -1;
			}
		}

	}

	/**
	 * Counts jumps. After more than maxJumps (2) the role is out of jumps and further jumps do
	 * not move it. From the second jump on, the jump effect is drawn at the current position.
	 */
	public final void jump(int offset, int speed) {
		// The count rises even on a refused jump. Example: the first two calls jump (count 1, 2);
		// the third makes 3, which is more than 2, and is refused until resetAll.
		++this.jumpCount;// 每次跳跃就对跳跃次数加一
		if (!this.isOutOfJumps()) {// 次数等于3之前都还能跳
			this.resetMoveFlags();
			this.applyIdleAnim();
			this.velocity = speed;
			this.baseOffset = offset;
			this.hitLeftWall = false;
			this.hitRightWall = false;
			this.moveTo(this.getX(), this.getY(), true);
			if (this.jumpCount > 1) {
				this.effectX = this.getX();
				this.effectY = this.getY();
				PlayerActor.JUMP_SPRITE.setFrame(0);
			}
		}
	}

	private boolean isOutOfJumps() {
		return this.jumpCount > this.maxJumps;
	}

	/**
	 * A zero offset is always accepted so that a role out of jumps can still be stopped.
	 */
	public final void setSpeedIfAllowed(int offset) {
		if (offset == 0 || !this.isOutOfJumps()) {
			this.baseOffset = offset;
		}

	}

	/**
	 * While active, only the facing and speed change. Otherwise a release returns to the standing
	 * action, and a press resets movement and sets the step to -walkSpeed.
	 */
	public final void setMoveLeft(boolean move) {
		if (move && this.isActive() && this.actionState != 5) {
			this.setFacing((byte) 2);
			this.setSpeedIfAllowed(-this.jumpSpeedX);
			this.applyIdleAnim();
		} else {
			if (!move) {
				this.setAction(slotOffsetFor(this.facing, this.camp));
			}

			this.moveLeft = move;
			if (move) {
				this.resetAll();
				this.setFacing((byte) 2);
				this.moveRight = false;
				this.moveLeft = true;
				this.animOffsetX = -this.walkSpeed;
			}

		}
	}

	/**
	 * Mirror of setMoveLeft with facing 3 and positive speeds.
	 */
	public final void setMoveRight(boolean move) {
		if (move && this.isActive() && this.actionState != 5) {
			this.setFacing((byte) 3);
			this.setSpeedIfAllowed(this.jumpSpeedX);
			this.applyIdleAnim();
		} else {
			if (!move) {
				this.setAction(slotOffsetFor(this.facing, this.camp));
			}

			this.moveRight = move;
			if (move) {
				this.resetAll();
				this.setFacing((byte) 3);
				this.moveLeft = false;
				this.moveRight = true;
				this.animOffsetX = this.walkSpeed;
			}

		}
	}

	/**
	 * Outside Stand it clears all movement instead. In Stand, phase and facing (2 first, otherwise
	 * 3) pick the action: 0 stands, 1 gives 4/8, 2 gives 6/10, 3 and 4 give 5/9, and 5 gives 7/11.
	 */
	private void applyIdleAnim() {
		if (this.state != Role.State_Stand) {
			this.resetAll();
		} else {
			switch (this.actionState) {
			case 0:
				this.setAction(slotOffsetFor(this.facing, this.camp));
				break;
			case 1:
				this.setAction(this.facing == 2 ? 4 : 8);
				break;
			case 2:
				this.setAction(this.facing == 2 ? 6 : 10);
				break;
			case 3:
			case 4:
				this.setAction(this.facing == 2 ? 5 : 9);
				break;
			case 5:
				this.setAction(this.facing == 2 ? 7 : 11);
			}

		}
	}

	/**
	 * Standing action: 0 for facing 2, otherwise 2. Camp 3 asks SkillScreen instead.
	 */
	private static int slotOffsetFor(byte style, int camp) {
		if (camp == 3) {
			return SkillScreen.getSlotOffset(style);
		} else {
			return style == 2 ? 0 : 2;
		}
	}

	/**
	 * Refused while holding; only tickHold leaves State_Action. onStateLeave runs before every
	 * accepted change, even to the same state. The listener then gets the new state through
	 * onKeyPressed. Actions by facing 2 or 3: hit-back 16/17, invincible 14/15, dying 18/19.
	 */
	public final void setState(byte newState) {
		if (this.state == State_Action) {
			System.out.println("试图强制改变 setState buyr state=State_Action role id="
					+ this.flags);
		} else {
			if (this.state == 3 && newState != Role.State_Stand) {
				this.onAttackEnd(true);
			}

			this.onStateLeave();
			this.state = newState;
			switch (newState) {
			case Role.State_Stand:
				this.setAction(slotOffsetFor(this.facing, this.camp));
				break;
			case State_HitBack:
				this.setAction(this.facing == 2 ? 16 : 17);
				break;

			case Role.State_Invincible:
				if (this.isActive()) {
					this.resetAll();
					this.snapToTileY();
				}

				this.moveLeft = false;
				this.moveRight = false;
				this.setAction(this.facing == 2 ? 14 : 15);
				break;
			case 6:
				if (this.isActive()) {
					this.resetAll();
				}

				this.setAction(this.facing == 2 ? 18 : 19);
				if (this.camp == 2) {
					this.world.onLose();
				} else if (this.camp == 1) {
					this.showDeathEffect();
				}
			}

			if (this.listener != null) {
				this.listener.onKeyPressed(this.state);
			}

		}
	}

	private boolean isHitBackState() {
		return this.state == State_HitBack || this.state == 8;
	}

	/**
	 * Attacking roles only set acceleration 1. Hit-back states ignore the stop, and others refresh
	 * their air animation.
	 */
	public final void onStop(boolean flag) {
		if (this.state != State_HitBack && this.state != 8) {
			if (this.state == 3) {
				this.acceleration = 1;
				return;
			}

			if (this.isActive()) {
				this.applyIdleAnim();
			}
		}
	}

	/**
	 * Enters state 8. Example: mode 0 without a bounce sets vertical speed -4; mode 1 facing 2
	 * sets sideways speed 4. Acceleration 3 is used when both speeds end at 0.
	 */
	private void onHitBack(boolean bounce) {
		this.setState((byte) 8);
		this.acceleration = 2;
		if (bounce) {
			switch (this.hitBackMode) {
			case 0:
				this.velocity = -this.velocity;
				break;
			case 1:
			case 2:
				this.baseOffset = -this.baseOffset;
			}
		} else {
			switch (this.hitBackMode) {
			case 0:
				this.baseOffset = 0;
				this.velocity = -4;
				break;
			case 1:
			case 2:
				this.baseOffset = this.facing == 2 ? 4 : -4;
				this.velocity = 0;
			}
		}

		if (this.velocity == 0 && this.baseOffset == 0) {
			this.acceleration = 3;
		}

	}

	/**
	 * The hit-back ends once the role is grounded and not rising. In mode 1, friction first brings
	 * sideways speed to 0. Example: speed 6 with friction 2 goes 4, 2, 0, then endAction runs if
	 * not airborne.
	 */
	private void updateHitBack() {
		if (this.airborne || this.velocity < 0) {
			if (this.hitBackMode == 1) {
				if (this.baseOffset > 0) {
					this.baseOffset -= this.friction;
					if (this.baseOffset <= 0) {
						this.baseOffset = 0;
						if (!this.airborne) {
							this.endAction(false);
							return;
						}
					}
				} else {
					this.baseOffset += this.friction;
					if (this.baseOffset >= 0) {
						this.baseOffset = 0;
						if (!this.airborne) {
							this.endAction(false);
						}
					}
				}
			}

		} else {
			this.endAction(false);
		}
	}

	/**
	 * The role turns opposite to the source's facing. A positive offset gets 4 more and moves
	 * against the new facing. Example: offset 6 from a source facing 3 gives facing 2 and sideways
	 * speed 10. Mode 1 has no vertical speed; other modes start at speed - 6.
	 */
	public final void startHitBack(int offset, int speed, Role source, int mode) {
		this.resetAll();
		this.setState(State_HitBack);
		this.frozen = false;
		this.enabled = true;
		this.hitBackMode = mode;
		if (mode == 1) {
			this.velocity = 0;
		} else {
			this.velocity = speed - 6;
			this.acceleration = 2;
		}

		if (offset > 0) {
			offset += 4;
		}

		if (source != null) {
			this.setFacing(opposite(source.facing));
		}

		if (this.facing == 2) {
			this.baseOffset = offset;
		} else {
			this.baseOffset = -offset;
		}

	}

	/**
	 * Returns the body's horizontal centre, which floating text uses as its x.
	 */
	public final int getLeft() {
		return this.body.getLeft() + this.body.getWidth() / 2;
	}

	public final int getTop() {
		return this.body.getTop();
	}

	public final int getCenterX() {
		return this.body.getLeft() + this.body.getWidth() / 2;
	}

	public final int getCenterY() {
		return this.body.getTop() + this.body.getHeight() / 2;
	}

	/**
	 * Any value other than 2 maps to 2.
	 */
	public static final byte opposite(byte style) {
		return (byte) (style == 2 ? 3 : 2);
	}

	/**
	 * amount is negative for damage. The result is shown as critical 1, heal 2 or damage 0.
	 * stats is read without a null check after the call. Death is left to the hit-back end
	 * while in state 4 or 8.
	 */
	public final void applyDamage(int amount, boolean critical) {
		if (this.stats != null) {
			this.stats.addHp(amount);
		}

		this.world.addFloatingText(amount, this.getLeft(), this.getTop(), critical ? 1
				: (amount > 0 ? 2 : 0));
		if (this.stats.getHpValue() <= 0) {
			if (!this.isHitBackState()) {
				this.endAction(false);
			}
		} else if (amount < 0 && this.camp == 0) {
			((PlayerActor) this).checkLowHealth();
		}

	}

	/**
	 * Only gains are shown, as text type 3 placed 10 px left of the damage text.
	 */
	public final void onMpChange(int amount) {
		if (this.stats != null) {
			this.stats.addMp(amount);
		}

		if (amount < 0 && this.camp == 0) {
			((PlayerActor) this).checkLowMana();
		}

		if (amount > 0) {
			this.world.addFloatingText(amount, this.getLeft() - 10, this.getTop(), 3);
		}

	}

	/**
	 * A busy player role only flashes for 20 frames. Other roles turn away from the source, take
	 * the invincible state, and non-player roles play a hit sprite. Damage is applied in both
	 * cases.
	 */
	public final void takeHit(int damage, int sourceX, int targetX, MapObjectDef hitDef,
			boolean critical) {
		if (!this.isPlayerBusy()) {
			if (sourceX > targetX) {
				this.setFacing((byte) 3);
			} else if (sourceX < targetX) {
				this.setFacing((byte) 2);
			}

			if (!this.isHitBackState()) {
				this.setState(State_Invincible);
			}

			if (this.camp != 0) {
				if (hitDef == null) {
					this.effectIndex = DrawUtil.randomRange(0, 4);
					this.effectSprite = actionSprite;
				} else {
					this.effectSprite = hitDef.getSprite(this.world);
					this.effectIndex = hitDef.action;
				}

				// Stored as a screen position including the renderer offset, so the effect stays
				// where the hit happened even if the view moves.
				this.effectDrawX = this.getCenterX()
						+ this.world.renderer.getOffsetX();
				this.effectDrawY = this.getCenterY()
						+ this.world.renderer.getOffsetY();
				this.effectFrame = 0;
				this.effectPlaying = true;
			}
		} else {
			this.flashTimer = 20;
			this.flashHidden = true;
		}

		this.applyDamage(-damage, critical);
	}

	public final void setOffset(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public final boolean tryMove(byte style, int x, int y) {
		return super.tryMove(style, x, y);
	}

	/**
	 * A registered role has the renderer centre on it. The listener then gets the role's final
	 * position.
	 */
	public final void onRemove() {
		if (this.registered) {
			this.world.renderer.centerOn(this, false);
		}

		if (this.listener != null) {
			this.listener.onPointerEvent(this.getX(), this.getY(), true);
		}

	}

	/**
	 * Moves relative to the origin recorded by setAction and infers facing from the change in x.
	 */
	public final void moveInput(int dx, int dy) {
		if (dy != 0 || dx != 0) {
			int oldX = this.getX();
			this.moveTo(this.originX + dx, this.originY + dy, true);
			byte style = (byte) (this.getX() > oldX ? 3 : 2);
			if (this.enabled && this.getX() != oldX) {
				this.tryMove(style, this.originX, this.originY);
			}

		}
	}

	/**
	 * Type 0 frame events move the body relative to the action origin. Type 1 events go to onMove
	 * only during a skill.
	 */
	public final void onFrameEvent(int type, int dx, int dy) {
		if (type == 0) {
			this.moveInput(dx, dy);
		}

		if (this.state == State_Skill && type == 1) {
			this.onMove(dx, dy);
		}

	}

	/**
	 * The mover gets this role as its listener, so the effect's end arrives at onEvent.
	 */
	public final void showDeathEffect() {
		SpriteMover mover = new SpriteMover(this.createDeathEffect(), this.world);
		mover.moveTo(this.getX(), this.getY(), false);
		mover.body.visible = true;
		this.world.renderer.addSprite(mover);
		mover.playAction(0, 1, -1, this);
	}

	/**
	 * Role ignores these owner notices from other roles.
	 */
	public final void onJumpEnd(Role role) {
	}

	public final void onActEnd(Role role) {
	}

	public final void onSkillEnd(Role role) {
	}

	/**
	 * Finishes dying by going from 6 to 9 and calling onDeath. Because the state is then no longer
	 * 6, a repeated event does not call onDeath again.
	 */
	public final void onEvent(Object source) {
		if (this.state == 6) {
			this.setState((byte) 9);
			this.onDeath();
		}

	}

	/**
	 * A turn during either hit-back state counts as a bounce.
	 */
	public final void onTurn() {
		switch (this.state) {
		case State_HitBack:
			this.onHitBack(true);
			break;
		case 8:
			this.onHitBack(true);
		}

	}
}
