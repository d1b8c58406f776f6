package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The darling (pet): a camp 3 role that is never hit. It hovers beside the player, follows the
 * player's path and casts the skills of its profile when asked (skill buttons, the "skill" script
 * command). The player sets it as its InputHandler, so it hears the player's moves and turns.
 * Sprite: the role layout; it hovers with the walk actions (1 left, 3 right) and casts with the
 * actions of its profile's skill rows {emitter id, left action, right action} (12/13 when 0),
 * whose frame event of type 1 releases the shots.
 */
public final class SkillScreen extends Role implements InputHandler {

	// Hover height, added to the player's feet.
	public static int hoverOffset = -24;
	// Moves the pet lags behind while the player walks or jumps.
	private static final int FOLLOW_DELAY = 3;
	// Most pixels the pet moves on each axis in one tick.
	private static final int MAX_STEP = 12;

	public int darlingId;// darling id: its profile and the key of its level (GameScreen.getKeyValue)
	public int slotIndex;// 0: left of a player facing right; 1: right of a player facing left
	public SprayEmitter[] skills;
	private PlayerActor host;
	private Role skillTarget;
	private Vector queue = new Vector();// player positions not followed yet, oldest first
	private boolean autoFollow = true;

	public SkillScreen(PlayerActor host, GameWorld world, int id) {
		super(world, (PropertyRecord) GameScreen.resourceLoader.findDef(id, 3));
		this.host = host;
		this.darlingId = id;
		// camp is set before PlayerStats is built from it.
		this.camp = 3;
		this.frozen = true;
		this.enabled = false;
		this.stats = new PlayerStats(this.camp, id);
		// The pet starts behind the player: a player facing left (2) puts it in slot 1, 24 px to
		// the right.
		this.slotIndex = host.facing == 2 ? 1 : 0;
		this.faceAndStand(host.facing);
		if (this.data.entries != null) {
			Vector list = new Vector();
			for (int i = 0; i < this.data.entries.length; i++) {
				SprayEmitter emitter = (SprayEmitter) GameScreen.resourceLoader
						.findDef(this.data.entries[i][0], 0);
				// Rows whose emitter has no record are skipped, so skills can be shorter than
				// entries and their indexes need not match.
				if (emitter == null) {
					continue;
				}
				list.addElement(emitter);
				// As on a Creature, a passive skill's buffs are carried by the pet itself.
				if (emitter.isSimple && emitter.buffs != null) {
					for (int j = 0; j < emitter.buffs.length; j++) {
						// Debuffs are left out. Each buff is copied because emitter records are
						// shared.
						if (!emitter.buffs[j].debuff) {
							this.addBuff(emitter.buffs[j].copy());
						}
					}
				}
			}
			this.skills = new SprayEmitter[list.size()];
			list.copyInto(this.skills);
		}
	}

	/**
	 * The darling's level is the pet's own level (skill damage) and sets the player's maximum MP.
	 */
	public final void setGrade(int grade) {
		// A grade of 0 or less still gives the pet level 1, while the host receives the raw grade.
		this.stats.setLevel(grade <= 0 ? 1 : grade);
		this.host.stats.setLevelOverride(grade);
	}

	/**
	 * The standing action (Role.slotOffsetFor): the pet never stands, it flies.
	 */
	public static final int getSlotOffset(byte style) {
		// Style 2 maps to action 1; any other style maps to action 3.
		return style == 2 ? 1 : 3;
	}

	public static final int getSlotDelta(int slot) {
		// Slot 0 is 24 px left of the player, and slot 1 is 24 px right.
		return slot == 0 ? -24 : 24;
	}

	public final void clearQueue() {
		this.queue.removeAllElements();
	}

	/**
	 * The player starts to walk or jump toward dir: the pet trails its path.
	 */
	public final void disableAuto(byte dir) {
		this.autoFollow = false;
		this.turn(dir);
	}

	/**
	 * The player stops, facing dir: the pet catches up and stays beside it.
	 */
	public final void enableAuto(byte dir) {
		this.autoFollow = true;
		this.turn(dir);
	}

	private void turn(byte dir) {
		this.slotIndex = dir == 2 ? 1 : 0;
		// The stance is only redrawn while standing, so a casting pet keeps its facing.
		if (this.state == State_Stand) {
			this.faceAndStand(dir);
		}
	}

	/**
	 * The player has let the pet go: it stops hearing the player and forgets the path.
	 */
	public final void dispose() {
		// The pet unhooks itself only if it is still the host's listener, so a newer handler is
		// kept.
		if (this.host.listener == this) {
			this.host.listener = null;
		}
		this.queue.removeAllElements();
	}

	public final void onPointerEvent(int x, int y, boolean isDragEvent) {
		// Repeated positions are dropped, so a standing player does not fill the queue and the
		// delay counts real moves.
		if (this.queue.size() > 0) {
			int[] last = (int[]) this.queue.lastElement();
			if (last[0] == x && last[1] == y) {
				return;
			}
		}
		this.queue.addElement(new int[] { x, y });
	}

	public final void onKeyPressed(int playerState) {
		// The player's state changes need nothing from the pet.
	}

	public final void onCommand(byte dir) {
		this.turn(dir);
	}

	/**
	 * Replays the player's positions FOLLOW_DELAY moves late while it moves; once it stops, the
	 * rest are replayed one per tick and the pet then keeps to its slot. It holds still while it
	 * casts.
	 */
	public final void onUpdate() {
		// The pet does not move outside State_Stand, so it holds still while casting.
		if (this.state != State_Stand) {
			return;
		}
		int[] point = null;
		// While the player moves, FOLLOW_DELAY points stay queued, so the pet trails 3 moves
		// behind. In auto mode the queue drains one point per tick, and then the pet follows the
		// host's current position.
		if (this.queue.size() > (this.autoFollow ? 0 : FOLLOW_DELAY)) {
			point = (int[]) this.queue.elementAt(0);
			this.queue.removeElementAt(0);
		}
		int x = (point == null ? this.host.getX() : point[0]) + getSlotDelta(this.slotIndex);
		int y = (point == null ? this.host.getY() : point[1]) + hoverOffset;
		// Each axis moves at most MAX_STEP: for example, going from 100 to 130 gives 112.
		this.moveTo(approach(this.getX(), x), approach(this.getY(), y), false);
	}

	private static int approach(int from, int to) {
		if (to > from + MAX_STEP) {
			return from + MAX_STEP;
		}
		// Within 12 px, the pet lands exactly on the target.
		return to < from - MAX_STEP ? from - MAX_STEP : to;
	}

	/**
	 * Casts the skill with this emitter id for the player's MP (the emitter's count). The target
	 * is the enemy the player hit last while it lives; otherwise the pet casts ahead of itself,
	 * facing the player's way.
	 */
	public final boolean useSkill(int id) {
		if (this.skills == null || !this.canMoveBack()) {
			return false;
		}
		for (int i = 0; i < this.skills.length; i++) {
			if (this.skills[i].id == id) {
				// MP is checked first but only spent after applySkill succeeds.
				if (this.host.stats.getMp() < this.skills[i].count) {
					return false;
				}
				int[] row = null;
				// The first row with this emitter id is used.
				for (int j = 0; j < this.data.entries.length; j++) {
					if (this.data.entries[j][0] == id) {
						row = this.data.entries[j];
						break;
					}
				}
				Role target = this.host.target;
				// A hidden target, or one in state 6 or 9, is replaced by the pet itself.
				if (target == null || !target.body.visible || target.state == 6 || target.state == 9) {
					target = this;
				}
				this.skillTarget = target;
				// The pet faces the player's way before applySkill, so the cast uses that side's
				// action.
				this.faceAndStand(this.host.facing);
				if (!this.applySkill(this.skills[i], target, row)) {
					return false;
				}
				this.host.onMpChange(-this.skills[i].count);
				return true;
			}
		}
		return false;
	}

	/**
	 * The cast's hit frame: spawns the skill's shots.
	 */
	public final void onMove(int dx, int dy) {
		// When spawnSkillEffects makes no shots, the effect is applied directly to the remembered
		// target.
		if (!Role.spawnSkillEffects(this, this.world, this.attackInfo)) {
			Role.applySkillEffect(this, this.skillTarget, this.attackInfo, dx, dy);
		}
	}

	/**
	 * The cast is over. A script that ordered it waits on the player, so the end is reported for
	 * the player, to the listener PlayerActor.useSkill handed over or else to the player's own.
	 */
	public final void onSkillActEnd(boolean blocked) {
		ScreenListener done = this.owner != null ? this.owner : this.host.owner;
		// owner is cleared before the report, so a listener that orders another cast can set a new
		// one.
		this.owner = null;
		if (done != null) {
			done.onSkillEnd(this.host);
		}
	}

	public final boolean checkCollision(TileMover other) {
		// The pet never collides, which keeps it from being hit.
		return false;
	}

	public final void paintRole(Graphics g, int x, int y) {
	}

	public final void onDeath() {
	}

	public final void onHurtEnd() {
	}

	public final void onAttackEnd(boolean flag) {
	}

	public final void onStateLeave() {
	}

	public final void onHitWall() {
	}
}
