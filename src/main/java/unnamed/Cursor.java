/*
 * Cycles a frame strip over time: each paint draws the current frame, then advances it once speed
 * ms have passed since the last step. played counts finished passes. With a limited loop count,
 * the frame freezes on the last one and stops advancing. reset restarts from frame 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 光标动画：一张等分帧的图片按 speed 毫秒一帧循环播放，画在自己的位置或给定的位置。
 */
public class Cursor {
	private Image image;
	private int frames;
	// 0: 帧纵向排列，1: 帧横向排列（同 DrawUtil.drawFrame）
	private int axis;
	// 播放轮数，-1 为一直循环；播完停在最后一帧
	private int loops;
	public int width;
	public int height;
	/**
	 * 每帧毫秒数，0 为每次绘制换一帧。
	 */
	public int speed;
	private int x, y;
	private int frame;
	private int played;
	private long frameTime;

	public Cursor(Image image, int frames, int axis, int loops) {
		this.image = image;
		this.frames = frames;
		this.axis = axis;
		this.loops = loops;
		if (image != null) {
			// Frame size comes from the strip: a 40x80 image with 4 frames on axis 0 gives 40x20
			// frames.
			width = axis == 0 ? image.getWidth() : image.getWidth() / frames;
			height = axis == 0 ? image.getHeight() / frames : image.getHeight();
		}
		reset();
	}

	public final void reset() {
		frame = 0;
		played = 0;
		frameTime = System.currentTimeMillis();
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void paint(Graphics g) {
		paint(g, x, y);
	}

	public final void paint(Graphics g, int x, int y) {
		DrawUtil.drawFrame(g, image, x, y, width, height, frame, axis);
		long now = System.currentTimeMillis();
		// The frame advances only after drawing, so a new frame first appears on the following
		// paint.
		if (now - frameTime >= speed && (loops < 0 || played < loops)) {
			frameTime = now;
			if (++frame >= frames) {
				played++;
				frame = loops < 0 || played < loops ? 0 : frames - 1;
			}
		}
	}
}
