/*
 * Runs the pending screen's onEnter one step per update while showing a progress bar. Control goes
 * back through popScreen only after every step has run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 加载界面。每次切换模式时 setMode 调用 onEnter(0) 重新开始：
 * 第一帧释放上一屏幕并初始化公共界面资源，之后每帧执行待切换屏幕的一步 onEnter(step)，
 * 全部完成后 MainCanvas.popScreen() 切到待切换屏幕。
 */
public class LoadingScreen implements GameCanvasHandler {
    // 游戏屏幕分 0..4 共五步加载，其他屏幕一步
    private static final int GAME_STEPS = 5;
    private GameScreen game;
    private int step;
    private int stepCount;

    public LoadingScreen(GameScreen game) {
        this.game = game;
    }

    /**
     * The step argument is ignored. stepCount stays 1 until the first update works out the real
     * count.
     */
    public final boolean onEnter(int step) {
        this.step = 0;
        stepCount = 1;
        return true;
    }

    public final void update() {
        GameCanvasHandler pending = MainCanvas.pendingScreen;
        if (pending == null) {
            return;
        }
        if (step == 0) {
            // 先释放上一屏幕；游戏切换到游戏时两者都是 game，必须在 onEnter(0) 之前释放
            if (MainCanvas.previousScreen != null && MainCanvas.previousScreen != this) {
                MainCanvas.previousScreen.release();
            }
            MainCanvas.previousScreen = null;
            GameScreen.initEffects();
            // Only the game screen given to the constructor gets five steps: updates call onEnter
            // 0 to 4, and the sixth update pops.
            stepCount = pending == game ? GAME_STEPS : 1;
        }
        if (step < stepCount) {
            pending.onEnter(step);
            step++;
            return;
        }
        MainCanvas.popScreen();
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(DrawUtil.font);
        g.setColor(DrawUtil.textColor);
        g.drawString("加载中...", 120, 150, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRect(40, 160, 160, 8);
        // The filled width is 160*step/(stepCount+1), so the bar never fills completely; with five
        // steps it peaks at 160*5/6 = 133 px.
        g.fillRect(40, 160, 160 * step / (stepCount + 1), 8);
    }

    public final boolean handleKey(int key) {
        return true;
    }

    public final void handleKeyUp(int key) {
    }

    public final boolean onKeyHold(int key) {
        return true;
    }

    public final void release() {
    }
}
