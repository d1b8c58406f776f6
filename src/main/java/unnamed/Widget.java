package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable body at (x, y) with an animation, a body box and an attack box. TileMover moves it;
 * the listener is told when an action ends and about frame events.
 */
public abstract class Widget {

	public int x, y;
	public boolean visible = true;
	// False while the body is off the screen (TileMover.updateOnScreen).
	public boolean enabled = true;
	// Draw layer.
	public byte priority;
	/**
	 * SpriteMover sets itself here to count finished passes.
	 */
	public GameListener listener;
	// 0 plays an action once; any other value loops it.
	public int playMode;

	public abstract void paint(Graphics g, int baseX, int baseY);

	// One animation tick.
	public abstract void refresh();

	public abstract void setAction(int action);

	/**
	 * Widget only declares these; each subclass supplies the body, its boxes and its frame events.
	 */
	public abstract int getAction();

	// Puts the foot of the body at footY.
	public abstract void setFootY(int footY);

	// Whether the body overlaps the rectangle (the view).
	public abstract boolean contains(int x, int y, int width, int height);

	// Attack box: x, y, width (0 = none), height.
	public abstract int getAttackX();

	public abstract int getAttackY();

	public abstract int getAttackWidth();

	public abstract int getAttackHeight();

	// Body box.
	public abstract int getLeft();

	public abstract int getTop();

	public abstract int getWidth();

	public abstract int getHeight();

	// Offset (x, y) of the last frame event of this type in the current action.
	public abstract int getEventX(int type);

	public abstract int getEventY(int type);

	// Frames left after the current one.
	public abstract int getFramesLeft();

	// The current frame.
	public abstract int getFrame();
}
