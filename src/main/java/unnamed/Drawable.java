/*
 * Exposes a touchable rectangle and its enabled flag, plus press and release callbacks.
 */
package unnamed;

/**
 * 可触摸区域：MainCanvas 按坐标命中（含右、下边缘），第一个命中的区域接收按下/抬起。
 */
public interface Drawable {
    int getX();

    int getY();

    int getWidth();

    int getHeight();

    boolean isEnabled();

    boolean onPress();

    void onRelease();
}
