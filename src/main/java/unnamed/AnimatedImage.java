/*
 * A widget that shows one image cut into equal-width frames side by side and steps to the next
 * frame at most once per frameDelay ms, doing so inside paint. setImage must run before painting
 * or sizing, since frame size comes from the sheet. frameAxis picks how each frame is drawn:
 * plain, plain plus a copy through drawFrameTransformed, or only that copy. The attack box and the
 * body box are both the whole frame at x, y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage extends Widget {

	private Image sheet;
	/**
	 * frameAxis: 0 draws plain, 1 and 2 draw plain plus a transformed copy (transform argument 2
	 * or 1), 3 and 4 draw only the copy (2 or 1); other values draw nothing but still animate.
	 */
	private byte frameAxis, frameCount;
	private int frameWidth, frameHeight, frameIndex;
	private long lastFrameTime, frameDelay = 200;

	public final boolean contains(final int left, final int top, final int width, final int height) {
		return DrawUtil.overlaps(x, y, frameWidth, frameHeight, left,
				top, width, height);
	}

	public final void setImage(final Image sheet, final byte frameAxis,
			final byte frameCount) {
		this.sheet = sheet;
		this.frameAxis = frameAxis;
		this.frameCount = frameCount;
		// Forcing at least one frame keeps the width division below from dividing by zero; a 96 px
		// wide sheet with 3 frames gives 32 px frames.
		if (this.frameCount <= 0) {
			this.frameCount = 1;
		}
		frameWidth = sheet.getWidth() / this.frameCount;
		frameHeight = sheet.getHeight();
	}

	public final void paint(final Graphics g, final int baseX, final int baseY) {
		if (!visible || !enabled) {
			return;
		}
		if (frameAxis == 0) {
			DrawUtil.drawFrame(g, sheet, x + baseX, y + baseY,
					frameWidth, frameHeight, frameIndex, 1);
		} else if (frameAxis == 1) {
			DrawUtil.drawFrame(g, sheet, x + baseX, y + baseY,
					frameWidth, frameHeight, frameIndex,
					1);

			DrawUtil.drawFrameTransformed(g, sheet, x + baseX, y + baseY,
					frameWidth, frameHeight, 2, frameIndex,
					0);
		} else if (frameAxis == 2) {
			DrawUtil.drawFrame(g, sheet, x + baseX, y + baseY,
					frameWidth, frameHeight, frameIndex,
					1);
			DrawUtil.drawFrameTransformed(g, sheet, x + baseX, y + baseY,
					frameWidth, frameHeight, 1, frameIndex,
					0);
		}
		if (frameAxis == 3) {
			DrawUtil.drawFrameTransformed(g, sheet, x + baseX, y + baseY,
					frameWidth, frameHeight, 2, frameIndex,
					0);
		} else if (frameAxis == 4) {
			DrawUtil.drawFrameTransformed(g, sheet, x + baseX, y + baseY,
					frameWidth, frameHeight, 1, frameIndex,
					0);
		}
		// Frames only advance while painted visible and enabled, so a hidden image holds its
		// frame.
		advanceFrame();
	}

	private final void advanceFrame() {
		if (frameCount <= 1) {
			return;
		}
		// lastFrameTime starts at 0, so unless setAction ran first, the first painted call moves
		// straight from frame 0 to frame 1.
		if (System.currentTimeMillis() - lastFrameTime > frameDelay) {
			lastFrameTime = System.currentTimeMillis();
			frameIndex++;
			if (frameIndex >= frameCount) {
				frameIndex = 0;
			}
		}
	}

	public final void refresh() {
	}

	/**
	 * The attack box and the body box are both the whole frame: getAttackX and getLeft give x,
	 * getAttackY and getTop give y.
	 */
	public final int getAttackY() {
		return y;
	}

	public final int getAttackX() {
		return x;
	}

	public final int getAttackWidth() {
		return frameWidth;
	}

	public final int getAttackHeight() {
		return frameHeight;
	}

	/**
	 * The value is ignored; this only restarts at frame 0 and resets the timer so frame 0 shows a
	 * full delay.
	 */
	public final void setAction(int value) {
		lastFrameTime = System.currentTimeMillis();
		frameIndex = 0;
	}

	public final int getAction() {
		return 0;
	}

	/**
	 * Places the bottom edge at value: value 100 with 24 px frames gives y 76.
	 */
	public final void setFootY(int value) {
		y = value - frameHeight;
	}

	public final int getTop() {
		return y;
	}

	public final int getLeft() {
		return x;
	}

	/**
	 * No event points; both coordinates are always 0.
	 */
	public final int getEventX(int direction) {
		return 0;
	}

	public final int getEventY(int direction) {
		return 0;
	}

	public final int getWidth() {
		return frameWidth;
	}

	public final int getHeight() {
		return frameHeight;
	}

	public final int getFramesLeft() {
		return 0;
	}

	public final int getFrame() {
		return frameIndex;
	}
}
