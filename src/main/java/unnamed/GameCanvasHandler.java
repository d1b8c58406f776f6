package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 画布上的一个屏幕（启动画面、加载、菜单、游戏、短信界面）。MainCanvas 每帧先 paint 再 update。
 */
public interface GameCanvasHandler {
    /**
     * 分步加载：step 从 0 起由加载界面逐帧调用。
     */
    boolean onEnter(int step);

    void update();

    void paint(Graphics g);

    boolean handleKey(int key);

    void handleKeyUp(int key);

    boolean onKeyHold(int key);

    /**
     * LoadingScreen calls this on the previous screen when it switches away from it.
     */
    void release();
}
