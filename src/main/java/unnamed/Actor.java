package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for map actors. The body widget gets this actor as its listener so that it can reach back to
 * it. Drawing is skipped while the actor is suspended.
 */
public abstract class Actor extends TileMover implements GameListener {

	public Actor(final Widget body, final GameWorld game) {
		super(body, game);
		this.body.listener = this;
	}

	public final void onTurn() {
	}

	abstract public void startPause();

	abstract public void startRest();

	abstract public boolean hasTarget();

	abstract public void checkTrigger();

	abstract public boolean canMove();

	final public void paint(final Graphics g, final int baseX, final int baseY) {
		if (!suspended) {
			body.paint(g, baseX, baseY);
		}
	}

	/**
	 * Saves position, baseOffset and velocity so that a subclass can restore them later.
	 */
	public final void saveState() {
		savedX = getX();
		savedY = getY();
		savedOffset = baseOffset;
		savedVelocity = velocity;
	}

	public int mode;
	public int savedOffset, savedVelocity, savedX, savedY;
	public long modeStartTime;
	public int stage;
	public int targetX;
	public int timeout;
	public ScreenListener callback;
	public Buff[] parts;
	public int id, damage; // gear id (GameWorld.findGear) and contact damage (GameWorld.applyGear)
	abstract public void relocate(int x, int y);
	public int[][] frameTable;
}
