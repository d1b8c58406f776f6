/*
 * Holds touch regions and appends them in order to another vector, leaving that vector's existing
 * elements in place.
 */
package unnamed;

import java.util.Vector;

/**
 * 轮盘面板：持有一组触摸区域(Drawable)，由 MainCanvas.registerTouchRegions 复制进触摸表。
 */
public class CarouselPanel {
    public Vector items = new Vector();

    public final void copyItemsTo(Vector target) {
        for (int i = 0; i < items.size(); i++) {
            target.addElement(items.elementAt(i));
        }
    }
}
