/*
 * Draws a vertical scroll indicator whose placement, value and maxValue are set by the caller;
 * paint draws nothing while hidden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 竖直翻页条：bar.png 纵向平铺成滑轨，scrollPoint.png 按 value/maxValue 停在滑轨上。
 */
public class ScrollBar {
	public int maxValue;
	private int value;
	private int x, y, height;
	private boolean visible;

	public final void setPlacement(int x, int y, int height) {
		this.x = x;
		this.y = y;
		this.height = height;
	}

	public final void setValue(int value) {
		this.value = value;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		Image bar = DarlingScreen.uiImages[11];
		Image point = DarlingScreen.uiImages[10];
		DrawUtil.drawGauge(g, bar, x, y, bar.getWidth(), height);
		int py = y;
		if (maxValue > 0) {
			// The thumb travels height minus its own height. For example, height 100, thumb 10,
			// value 3 and maxValue 9 give y+30. A maxValue of 0 keeps it at the top.
			py += (height - point.getHeight()) * value / maxValue;
		}
		// The thumb is centred on the bar's width.
		g.drawImage(point, x + (bar.getWidth() - point.getWidth()) / 2, py, 0);
	}
}
