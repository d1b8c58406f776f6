/*
 * A mutable rectangle whose four public fields setBounds overwrites together in one call.
 */
package unnamed;

/**
 * A rectangle.
 */
public class Bounds {
    public int x, y, width, height;

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
