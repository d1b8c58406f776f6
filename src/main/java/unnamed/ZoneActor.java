/*
 * Makes an actor's attack box mark a block of 16 px map cells through world.renderer.setRegion,
 * passing true to mark and false to unmark. Modes 0 and 1 mark the current box; relocate unmarks
 * before moving and marks again, and initState does the same in modes 2 and 3. startPause and
 * startRest play actions 2 and 3; when those end the actor drops to mode 0 or 1 and calls callback
 * with null. It starts disabled and frozen.
 */
package unnamed;

public final class ZoneActor extends Actor {

	public ZoneActor(final Widget body, final GameWorld game) {
		super(body, game);
		setMode(0);
		enabled = false;
		frozen = true;
	}

	/**
	 * regionX1 of -1 means no region is marked.
	 */
	private int regionX1 = -1, regionY1, regionX2, regionY2;

	private final void updateRegion() {
		int width = body.getAttackWidth();
		// With no attack box the region is only forgotten; no setRegion call is made.
		if (width <= 0) {
			regionX1 = -1;
			return;
		}
		// The region is the body's attack box: getAttackX and getAttackY give its x and y.
		int x = body.getAttackX();
		int y = body.getAttackY();
		int height = body.getAttackHeight();

		// 以16像素为一格计算所占区域
		regionX1 = x / 16;
		regionY1 = y / 16;
		regionX2 = (x + width) / 16;
		regionY2 = (y + height) / 16;
		world.renderer.setRegion(regionX1, regionY1, regionX2, regionY2, true);
	}

	public final void setMode(final int newMode) {
		mode = newMode;
		switch (mode) {
		case 0:
			setAction(0);
			updateRegion();
			break;
		case 1:
			setAction(1);
			updateRegion();
			break;
		case 2:
			setAction(2);
			break;
		case 3:
			setAction(3);
			break;
		}
	}

	public final boolean canMove() {
		return true;
	}

	public final void checkTrigger() {
	}

	public final void initState() {
		switch (mode) {
		case 2:
		case 3:
			// Unmarking the old cells first keeps stale cells from staying marked when the box has
			// changed.
			if (regionX1 != -1)
				world.renderer.setRegion(regionX1, regionY1,
						regionX2, regionY2, false);
			updateRegion();
		}

	}

	public final void onHitWall() {

	}

	public final void onFrameEvent(int type, int dx, int dy) {
	}

	public final void onMoveEnd(boolean ok) {
	}

	public final void onStop(boolean ok) {
	}

	public final boolean hasTarget() {
		return false;
	}

	public final void startPause() {
		setMode(2);
	}

	public final void startRest() {
		setMode(3);
	}

	public final void relocate(int newX, int newY) {
		// The old cells are unmarked before the move so they do not stay marked after it.
		if (regionX1 != -1)
			world.renderer.setRegion(regionX1, regionY1,
					regionX2, regionY2, false);
		moveTo(newX, newY, false);
		updateRegion();
	}

	/**
	 * Only the ends of actions 2 and 3 are handled; the ends of modes 0 and 1 are ignored.
	 */
	public final void onActionEnd() {
		switch (mode) {
		case 2:
			setMode(0);
			if (callback != null) {
				callback.onEvent(null);
			}
			break;
		case 3:
			setMode(1);
			if (callback != null) {
				callback.onEvent(null);
			}
			break;
		}
	}

}
