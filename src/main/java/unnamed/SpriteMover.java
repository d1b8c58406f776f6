package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A free scene object moved and animated by scripts (and hit puffs). It plays an action for a
 * number of passes, or moves toward a point, and then tells its callback.
 */
public class SpriteMover extends TileMover implements GameListener {

	public int id;
	public boolean followCamera;
	private ScreenListener callback;
	private int loops, passes, endAction;
	private boolean moving;
	private int speedX, speedY, targetX, targetY, posX, posY;

	public SpriteMover(ActionObject body, GameWorld world) {
		super(body, world);
		body.listener = this;
		// Starts frozen and disabled with no acceleration; only playAction and moveToward drive
		// it.
		frozen = true;
		enabled = false;
		acceleration = 0;
	}

	/**
	 * Plays action (looping) loops times, then switches to endAction, or hides the body when it is
	 * -1, and calls cb.onEvent(this). loops -1 plays for ever and never calls back.
	 */
	public final void playAction(int action, int loops, int endAction, ScreenListener cb) {
		// Cleared so onActionEnd counts passes again after a move.
		moving = false;
		this.loops = loops;
		this.endAction = endAction;
		passes = 0;
		callback = cb;
		ActionObject a = (ActionObject) body;
		a.playMode = 1;
		a.setSprite(a.sheet, action);
	}

	/**
	 * Plays action and moves |speedX|, |speedY| px a tick toward (targetX, targetY); on arrival
	 * calls cb.onEvent(this).
	 */
	public final void moveToward(int action, int speedX, int speedY, int targetX, int targetY, ScreenListener cb) {
		// With loops -1, onActionEnd ignores every action end while the move runs.
		loops = -1;
		callback = cb;
		// Only the magnitude is kept; step takes the direction from the target.
		this.speedX = Math.abs(speedX);
		this.speedY = Math.abs(speedY);
		this.targetX = targetX;
		this.targetY = targetY;
		posX = getX();
		posY = getY();
		moving = true;
		body.playMode = 1;
		body.setAction(action);
	}

	/**
	 * Moves by speed without passing to: from 5 to 12 at speed 4 gives 9, then 12 rather than 13.
	 */
	private static final int step(int from, int to, int speed) {
		if (from < to) {
			return Math.min(from + speed, to);
		}
		return Math.max(from - speed, to);
	}

	public final void initState() {
		if (!moving) {
			return;
		}
		posX = step(posX, targetX, speedX);
		posY = step(posY, targetY, speedY);
		moveTo(posX, posY, false);
		// A zero speed counts as arrived on that axis, so a move with one axis at speed 0 still
		// ends.
		if ((posX == targetX || speedX == 0) && (posY == targetY || speedY == 0)) {
			moving = false;
			if (callback != null) {
				// The callback is cleared before the call, so a callback that starts a new play or
				// move keeps the callback it sets.
				ScreenListener cb = callback;
				callback = null;
				cb.onEvent(this);
			}
		}
	}

	public final void onActionEnd() {
		if (loops == -1 || moving) {
			return;
		}
		// With loops 2 the first end only counts; the second finishes. Loops 0 finishes like 1.
		if (++passes < loops) {
			return;
		}
		// From here on, later ends of the looping action are ignored.
		loops = -1;
		if (endAction != -1) {
			body.setAction(endAction);
		} else {
			body.visible = false;
		}
		if (callback != null) {
			ScreenListener cb = callback;
			callback = null;
			cb.onEvent(this);
		}
	}

	public final void onFrameEvent(int type, int dx, int dy) {
	}

	public final void paint(Graphics g, int x, int y) {
		if (!suspended) {
			body.paint(g, x, y);
		}
	}

	public final void onTurn() {
	}

	public final void onStop(boolean grounded) {
	}

	public final void onMoveEnd(boolean invokeCallbacks) {
	}

	public final void onHitWall() {
	}

	/**
	 * Whether the player's body box overlaps the rectangle (left, top, w, h).
	 */
	public static final boolean overlapsBody(TileMover player, GameWorld world, Bounds region, int left, int w, int top, int h) {
		// The rectangle arrives as left, width, top, height but goes to overlaps as left, top,
		// width, height.
		return DrawUtil.overlaps(player.body.getLeft(), player.body.getTop(), player.body.getWidth(),
				player.body.getHeight(), left, top, w, h);
	}
}
