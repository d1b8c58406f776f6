/*
 * Plays one action of a SpriteSheet frame by frame: setSprite or setAction restarts at frame 0 and
 * enters it, and refresh, called once per tick, moves on after each frame's duration and reports
 * frame events and pass ends to the listener. The current frame row supplies the picture cell,
 * attack box and body box, which the getters offset by x, y. Event offsets of types 0 and 1 are
 * kept until the next start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A body that plays the actions of a SpriteSheet. It tells its listener about each frame event
 * and about the end of each pass (see Widget.playMode).
 */
public class ActionObject extends Widget {

	public SpriteSheet sheet;
	/**
	 * starts counts every call of start, so refresh can tell whether the listener began a new
	 * action inside onActionEnd.
	 */
	private int action, frame, tick, starts;
	private boolean ended;
	// dx, dy of the last event of types 0 and 1 in the current action.
	private int[] eventX = new int[2], eventY = new int[2];

	public final void setSprite(SpriteSheet sheet, int action) {
		this.sheet = sheet;
		start(action);
	}

	public final void setAction(int action) {
		// Asking for the running action again does nothing, so a looping action is not reset to
		// frame 0 on every tick.
		if (this.action != action) {
			start(action);
		}
	}

	public final int getAction() {
		return action;
	}

	private final void start(int action) {
		this.action = action;
		frame = 0;
		tick = 0;
		ended = false;
		starts++;
		for (int i = 0; i < eventX.length; i++) {
			eventX[i] = eventY[i] = 0;
		}
		enterFrame();
	}

	private final int[] current() {
		return sheet == null ? null : sheet.frameAt(action, frame);
	}

	private final void enterFrame() {
		int[] fr = current();
		// Type -1 means no event; other types still reach the listener even when outside the 0..1
		// range stored in eventX and eventY.
		if (fr == null || fr[SpriteSheet.EVENT_TYPE] == -1) {
			return;
		}
		int type = fr[SpriteSheet.EVENT_TYPE];
		if (type >= 0 && type < eventX.length) {
			eventX[type] = fr[SpriteSheet.EVENT_X];
			eventY[type] = fr[SpriteSheet.EVENT_Y];
		}
		if (listener != null) {
			listener.onFrameEvent(type, fr[SpriteSheet.EVENT_X], fr[SpriteSheet.EVENT_Y]);
		}
	}

	public final void refresh() {
		int[] fr = current();
		// tick counts refreshes on the current frame: with duration 3 the frame advances on the
		// third refresh. Once ended, a one-shot action stays on its last frame.
		if (fr == null || ended || ++tick < fr[SpriteSheet.DURATION]) {
			return;
		}
		tick = 0;
		if (frame + 1 < sheet.getFrameCountOf(action)) {
			frame++;
			enterFrame();
			return;
		}
		// playMode 0 holds the last frame; other modes wrap to frame 0 before the listener hears
		// of the end.
		if (playMode == 0) {
			ended = true;
		} else {
			frame = 0;
		}
		int before = starts;
		if (listener != null) {
			listener.onActionEnd();
		}
		// A new action started by the listener has already entered its first frame.
		if (playMode != 0 && before == starts) {
			enterFrame();
		}
	}

	public final void paint(Graphics g, int baseX, int baseY) {
		if (!visible || !enabled || sheet == null) {
			return;
		}
		sheet.paintFrame(g, action, frame, x + baseX, y + baseY);
	}

	public final void setFootY(int footY) {
		y = footY;
	}

	public final boolean contains(int vx, int vy, int vw, int vh) {
		int[] fr = current();
		if (fr == null) {
			return false;
		}
		// Hit test against the drawn picture cell, not the body box.
		return DrawUtil.overlaps(x + fr[SpriteSheet.DRAW_X], y + fr[SpriteSheet.DRAW_Y],
				fr[SpriteSheet.CELL_W], fr[SpriteSheet.CELL_H], vx, vy, vw, vh);
	}

	private final int part(int i) {
		int[] fr = current();
		// PARTS holds the attack box (0-3) then the body box (4-7) as offsets from the foot point;
		// with no frame every part is 0.
		return fr == null ? 0 : fr[SpriteSheet.PARTS + i];
	}

	public final int getAttackX() {
		return x + part(0);
	}

	public final int getAttackY() {
		return y + part(1);
	}

	public final int getAttackWidth() {
		return part(2);
	}

	public final int getAttackHeight() {
		return part(3);
	}

	public final int getLeft() {
		return x + part(4);
	}

	public final int getTop() {
		return y + part(5);
	}

	public final int getWidth() {
		return part(6);
	}

	public final int getHeight() {
		return part(7);
	}

	public final int getEventX(int type) {
		return type >= 0 && type < eventX.length ? eventX[type] : 0;
	}

	public final int getEventY(int type) {
		return type >= 0 && type < eventY.length ? eventY[type] : 0;
	}

	public final int getFramesLeft() {
		return sheet == null ? 0 : Math.max(0, sheet.getFrameCountOf(action) - 1 - frame);
	}

	public final int getFrame() {
		return frame;
	}
}
