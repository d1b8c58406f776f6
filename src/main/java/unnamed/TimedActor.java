/*
 * Runs an actor through four modes: 0 frozen on action 0, 1 moving again with the saved offset and
 * velocity, 2 stopped on action 2, 3 hidden while a timeout runs. In stage 1, checkTrigger or a
 * finished move switches to mode 2; the end of that action pauses into mode 3. canMove polls the
 * timeout in mode 3 and, once it passes, puts the actor back where saveState recorded it and
 * returns to mode 0.
 */
package unnamed;

public final class TimedActor extends Actor {

	public TimedActor(final Widget body, final GameWorld game) {
		super(body, game);
		setMode(0);
	}

	public final void setMode(final int newMode) {
		mode = newMode;
		switch (mode) {
		case 0:
			frozen = true;
			setAction(0);
			break;
		case 1:
			baseOffset = savedOffset;
			velocity = savedVelocity;
			frozen = false;
			actionState = 3;
			setAction(1);
			break;
		case 2:
			velocity = 0;
			baseOffset = 0;
			frozen = true;
			setAction(2);
			break;
		case 3:
			body.visible=false;
			modeStartTime = GameClock.getTime();
			break;
		}
	}

	/**
	 * With modeStartTime 1000 and timeout 500, the actor is restored once GameClock passes 1500;
	 * position, offset and velocity come from the last saveState.
	 */
	private final void checkTimeout() {
		if (GameClock.getTime() - modeStartTime > timeout) {
			moveTo(savedX, savedY, false);
			baseOffset = savedOffset;
			velocity = savedVelocity;

			setMode(0);
			body.visible=true;
		}
	}

	/**
	 * At the end of action 0 the actor stays in mode 0 while stage is 0, otherwise it starts
	 * moving.
	 */
	public final void onActionEnd() {
		switch (mode) {
		case 0:
			if (stage == 0) {
				return;
			}
			setMode(1);
			break;
		case 1:
			return;
		case 2:
			startPause();
		}
	}

	/**
	 * Only mode 3 blocks movement, and each such call checks the timeout.
	 */
	public final boolean canMove() {
		switch (mode) {
		case 0:
		case 1:
		case 2:
    default:
      return true;
		case 3:
			checkTimeout();
			return false;
		}
	}

	/**
	 * Skipped outside stage 1 or when already in mode 2, so action 2 is not restarted.
	 */
	public final void checkTrigger() {
		if (stage != 1 || mode == 2)
			return;
		setMode(2);
	}

	public final boolean hasTarget() {
		return body.visible && body.getAttackWidth() > 0;
	}

	public final void initState() {

	}

	public final void onHitWall() {

	}

	public final void onMoveEnd(final boolean ok) {
		if (stage != 1 || !enabled)
			return;
		setMode(2);
	}

	public final void onFrameEvent(final int type, final int dx,
			final int dy) {
	}

	public final void onStop(final boolean ok) {
		actionState = 3;
	}

	public final void startPause() {
		setMode(3);
	}

	public final void startRest() {
	}

	public final void relocate(final int newX, final int newY) {
		moveTo(newX, newY, false);
	}
}
