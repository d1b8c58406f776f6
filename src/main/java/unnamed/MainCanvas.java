/*
 * Runs the game's frame loop and routes input to screens. A thread calls flushGraphics every
 * frameDelay milliseconds, and the repaint reaches paint, which draws the current screen, then
 * dispatches held keys and updates it, so painting also drives game logic. Key and pointer events
 * are mapped to internal codes and sent to the overlay dialog when it is active, otherwise to the
 * current screen. setMode shows the loading screen and keeps the target in pendingScreen until
 * popScreen swaps it in. Input and updates are switched off while each screen swap happens.
 */
package unnamed;

import com.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// 主画布 —— 游戏入口，管理主循环、绘制循环、输入分发、屏幕管理
public final class MainCanvas extends GameCanvas
        implements Runnable {

    // 状态：0=运行, 2=退出
    private static byte state = 0;
    // 帧延迟(ms)
    public static int frameDelay = 50;
    // 游戏运行标志
    private static boolean running = true;
    // 输入允许标志
    private static boolean inputEnabled = true;
    // 屏幕更新允许标志
    private static boolean updateEnabled = true;
    // 当前模式
    public static int mode;
    // 当前屏幕
    public static GameCanvasHandler currentScreen;
    // 上一屏幕
    public static GameCanvasHandler previousScreen;
    // 待切换屏幕
    public static GameCanvasHandler pendingScreen;
    // 加载界面
    public static GameCanvasHandler loadingScreen;
    // 游戏资源
    public static GameScreen game;
    // 音乐文件名
    public static String[] musicFiles = {"menu.mid", "game.mid", "home.mid"};
    // 音乐开关
    public static boolean musicOn = false;
    // 当前BGM
    private static MidiPlayer bgm;
    // 场景就绪标志
    public static boolean sceneReady = false;
    // 系统对话框覆盖层
    private static OptionDialog overlay;
    // 覆盖层激活标志
    public static boolean overlayActive = false;

    // 软键按钮图片
    private static Image softKeyImage = DrawUtil.loadImage("/res/ui/button.png");

    /**
     * Created on the first showMessage and reused for every later message.
     */
    private static NoteScene messageBox = null;

    // 加载中标志
    public static boolean loading;
    // 方向键状态标志
    private static boolean upHeld, downHeld, leftHeld, rightHeld, fireHeld;
    // 暂停标志
    public static boolean paused = false;

    // 触摸区域映射
    private static Vector touchRegions = new Vector();

    // 当前帧时间(毫秒)
    private long frameTime;
    // 上一帧时间
    public static long lastFrameTime;

    // 显示文字覆盖标志
    private static boolean showingText = false;
    // 显示文字内容
    private static String textMessage;

    /**
     * GameScreen is built before the loading screen that receives it, and the loop thread starts
     * last, after every screen exists.
     */
    public MainCanvas() {
        super(false);
        new GameClock();
        this.setFullScreenMode(true);
        game = new GameScreen();
        currentScreen = new SplashScreen();
        currentScreen.onEnter(0);
        loadingScreen = new LoadingScreen(game);
        overlay = new OptionDialog();
        this.startThread();
    }

    // 隐藏覆盖层对话框
    public static final void hideOverlay() {
        overlayActive = false;
    }


    // 绘制软键
    public static final void drawSoftKey(Graphics g, int frame, boolean isLeft) {
        // 覆盖层激活时不绘制
        if (overlayActive) {
            return;
        }
        // The soft-key image holds ten frames stacked vertically. A left key sits at x 0 and a
        // right key against the 240-pixel edge, both on the bottom of the 320-pixel screen.
        int frameHeight = softKeyImage.getHeight() / 10;
        int x = isLeft ? 0 : 240 - softKeyImage.getWidth();
        DrawUtil.drawFrame(g, softKeyImage, x,
                320 - frameHeight, softKeyImage.getWidth(), frameHeight, frame, 0);
    }

    // 显示系统对话框
    public static final void showOverlay(ValueListener listener, String[] message, byte type) {
        overlay.listener = listener;
        overlay.init(type, message);
        // While this flag is set, the overlay gets key presses and paints on top, and screen
        // updates and held-key dispatch are skipped.
        overlayActive = true;
    }

    // 显示消息框
    public static final void showMessage(ValueListener2 listener, int msgType, int code, String[] message) {
        setInputEnabled(false);
        if (messageBox == null) {
            messageBox = new NoteScene(game);
        }
        previousScreen = null;
        // The screen that was showing is saved so restoreScreen can return to it.
        previousScreen = currentScreen;
        currentScreen = null;
        messageBox.open(msgType, code, message);
        messageBox.listener = listener;
        currentScreen = messageBox;
        setInputEnabled(true);
    }

    // 恢复上一屏幕
    public static final void restoreScreen() {
        setInputEnabled(false);
        currentScreen = previousScreen;
        setInputEnabled(true);
    }

    // 切换至游戏场景
    public static final void enterGame() {
        // game.paused is set before setMode(2) makes the game the pending screen behind the
        // loading screen.
        game.paused = true;
        setMode(2);
    }

    // 切换至菜单场景
    public static final void enterMainMenu(int arg) {
        setMode(1);
    }

    // 设置当前屏幕模式
    public static final void setMode(int mode) {
        setInputEnabled(false);
        MainCanvas.mode = mode;
        setUpdateEnabled(false);
        previousScreen = currentScreen;
        // The loading screen becomes current at once; the target waits in pendingScreen until
        // popScreen swaps it in.
        loadingScreen.onEnter(0);
        currentScreen = loadingScreen;
        switch (MainCanvas.mode) {
            case 1: // 主菜单
                pendingScreen = new MenuScreen(game);
                playMusic(0, -1, true);
                break;
            case 2: // 切换至游戏场景
                GameScreen.startTransition(true);
                // Map 100 plays the third track; every other map plays the second.
                playMusic(GameWorld.currentMapId == 100 ? 2 : 1, -1, true);
                pendingScreen = game;
                break;
        }
        setUpdateEnabled(true);
    }

    // 切换至待切换屏幕
    public static final void popScreen() {
        setInputEnabled(false);
        currentScreen = pendingScreen;
        previousScreen = null;
        pendingScreen = null;
        // The music resumes only if musicOn is set, using the player that setMode created through
        // playMusic.
        playBgm();
        Runtime.getRuntime().gc();
        setInputEnabled(true);
    }

    // 刷新画布
    public final void flushGraphics() {
        // Repaints the whole 240 by 320 area. serviceRepaints waits until paint has run, so each
        // loop pass finishes one paint.
        this.repaint(0, 0, 240, 320);
        serviceRepaints();
    }

    // 更新屏幕逻辑
    public final void updateScreen() {
        if (overlayActive) {
            return;
        }
        // updateEnabled is cleared together with input during transitions, which freezes screen
        // updates as well.
        if (updateEnabled && currentScreen != null) {
            currentScreen.update();
        }
    }


    public final void paint(Graphics g) {
        g.setFont(DrawUtil.font);
        // While paused, only a black screen with the pause text and a resume label is drawn, and
        // nothing updates.
        if (paused) {
            String msg = "游戏暂停中...";
            int w = g.getFont().stringWidth(msg);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(msg, 240 - w >> 1, 160, 0);
            g.drawString("继续", 5, 320 - g.getFont().getHeight() - 5, 0);
            return;
        }
        // While loading, whole frames are skipped until the game's scene reports it can interact.
        if (loading && !game.currentScene.canInteract()) {
            return;
        }
        // showText also turns input off, so held keys and updates stop until the text is hidden.
        if (showingText) {
            GameScreen.transitionEffects.drawTextBox(g,
                    textMessage, 120, 160, 200, DrawUtil.textColor);
            return;
        }
        // Painting happens before the update, so each frame shows the state from before that
        // frame's update.
        currentScreen.paint(g);
        this.dispatchHeldKeys();
        this.updateScreen();
        if (overlayActive) {
            overlay.paint(g);
        }
    }

    // 按键码转换（支持原生键码和手势键码）
    private final int mapKeyCode(int raw) {
        // Game actions are checked first, using the Canvas constants UP 1, LEFT 2, RIGHT 5, DOWN 6
        // and FIRE 8, which map to internal codes 13, 15, 16, 14 and 19. Raw codes are checked
        // only when the key has no such action.
        int gameAction = this.getGameAction(raw);
        switch (gameAction) {
            case 1:
                return 13;
            case 2:
                return 15;
            case 5:
                return 16;
            case 6:
                return 14;
            case 8:
                return 19;
        }
        // Raw codes 35 and 42 are the pound and star keys, and 48 to 57 are the digit keys; digit
        // 5 also confirms with 19. Any other key maps to -1.
        switch (raw) {
            case -22:
            case -7:
            case 22:
                return 18;
            case -21:
                return 17;
            case -6:
            case 21:
                return 17;
            case 35:
                return 11;
            case 42:
                return 12;
            case 48:
                return 1;
            case 49:
                return 2;
            case 51:
                return 4;
            case 53:
                return 19;
            case 55:
                return 8;
            case 57:
                return 10;
            default:
                return -1;
        }
    }

    // 设置方向键状态
    private final void setKeyHeld(int keyCode, boolean held) {
        // Only direction and fire codes are tracked as held; other codes change nothing.
        switch (keyCode) {
            case 13:
                upHeld = held;
                return;
            case 14:
                downHeld = held;
                return;
            case 15:
                leftHeld = held;
                return;
            case 16:
                rightHeld = held;
                return;
            case 19:
                fireHeld = held;
                return;
        }
    }

    public final void keyReleased(int key) {
        int mappedKey = this.mapKeyCode(key);
        this.setKeyHeld(mappedKey, false);
        // Releases skip the pause, input and overlay checks, so every release reaches the current
        // screen.
        currentScreen.handleKeyUp(mappedKey);
    }

    public final void keyPressed(int key) {
        if (paused) {
            // While paused, only the left soft key (17) resumes play, and every other key is
            // dropped.
            if (this.mapKeyCode(key) == 17) {
                resumeGame();
            }
            return;
        }
        if (!inputEnabled) {
            return;
        }
        int mappedKey = this.mapKeyCode(key);
        this.setKeyHeld(mappedKey, true);
        if (overlayActive) {
            overlay.handleKey(mappedKey);
            return;
        }
        if (inputEnabled) {
            currentScreen.handleKey(mappedKey);
        } else {
            currentScreen.handleKey(-1);
        }
    }

    // 分发方向键状态
    public final void dispatchHeldKeys() {
        // Vertical and horizontal holds are sent separately, so a diagonal gives two calls per
        // frame. Fire is sent only when no left or right is held.
        if (overlayActive) {
            return;
        }
        if (inputEnabled) {
            if (upHeld) {
                currentScreen.onKeyHold(13);
            } else if (downHeld) {
                currentScreen.onKeyHold(14);
            }
            if (leftHeld) {
                currentScreen.onKeyHold(15);
            } else if (rightHeld) {
                currentScreen.onKeyHold(16);
            } else if (fireHeld) {
                currentScreen.onKeyHold(19);
            }
        } else {
            currentScreen.onKeyHold(-1);
        }
    }

    // 清空触摸区域
    public static final void clearTouchRegions() {
        touchRegions.removeAllElements();
    }

    // 添加触摸区域
    public static final void addTouchRegion(Drawable region) {
        touchRegions.addElement(region);
    }

    // 注册轮盘触摸区域
    public static final void registerTouchRegions(CarouselPanel panel) {
        panel.copyItemsTo(touchRegions);
    }

    public final void pointerReleased(int x, int y) {
        int i;
        if (paused) {
            return;
        }
        if (!inputEnabled) {
            return;
        }
        if (overlayActive) {
            return;
        }
        if (touchRegions.size() > 0) {
            for (i = 0; i < touchRegions.size(); ++i) {
                Drawable drawable = (Drawable) touchRegions.elementAt(i);
                // Edges count as inside. The first region that contains the point handles it, and
                // a disabled region still takes the touch.
                if (x < drawable.getX() || x > drawable.getX()
                        + drawable.getWidth() || y < drawable.getY()
                        || y > drawable.getY() + drawable.getHeight()) continue;
                if (drawable.isEnabled()) {
                    drawable.onRelease();
                }
                return;
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        if (paused) {
            return;
        }
        if (!inputEnabled) {
            return;
        }
    }

    public final void pointerPressed(int x, int y) {
        int i;
        if (paused) {
            // While paused, a touch in the bottom-left 40 by 40 corner resumes play, where paint
            // draws the resume label.
            if (x <= 40 && y >= 280) {
                resumeGame();
            }
            return;
        }
        if (!inputEnabled) {
            return;
        }
        if (overlayActive) {
            // 覆盖层激活时不处理
        } else if (touchRegions.size() > 0) {
            for (i = 0; i < touchRegions.size(); ++i) {
                Drawable pressed = (Drawable) touchRegions.elementAt(i);
                if (x < pressed.getX() || x > pressed.getX()
                        + pressed.getWidth() || y < pressed.getY()
                        || y > pressed.getY() + pressed.getHeight()) continue;
                if (pressed.isEnabled()) {
                    pressed.onPress();
                }
                return;
            }
        }
        // A touch outside every region acts as a soft key: the bottom-left corner sends 17 and the
        // bottom-right corner (x of 200 or more) sends 18. While the overlay is active, the region
        // scan is skipped and these corners go to the overlay instead.
        if (x <= 40 && y >= 280) {
            if (overlayActive) {
                overlay.handleKey(17);
            } else {
                currentScreen.handleKey(17);
            }
        } else if (x >= 200 && y >= 280) {
            if (overlayActive) {
                overlay.handleKey(18);
            } else {
                currentScreen.handleKey(18);
            }
        }
    }


    // 运行
    public final void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            switch (state) {
                case 0: {
                    this.flushGraphics();
                    break;
                }
                case 2: {
                    running = false;
                    break;
                }
            }
            this.frameTime = System.currentTimeMillis() - startTime;
            // lastFrameTime is never below frameDelay. With a 50 ms delay, a 20 ms frame records
            // 50 and sleeps 30, while a 70 ms frame records 70 and does not sleep.
            lastFrameTime = this.frameTime < frameDelay ? frameDelay : this.frameTime;
            if (this.frameTime >= frameDelay) continue;
            try {
                Thread.sleep(frameDelay - this.frameTime);
                continue;
            } catch (Exception exception) {
                // An interrupted sleep is only printed, and the loop carries on.
                exception.printStackTrace();
            }
        }
    }

    // 启动主线程
    private final void startThread() {
        new Thread(this).start();
    }

    // 暂停游戏
    public static final void pauseGame() {
        System.out.println("stopGame");
        paused = true;
        pauseBgm();
        // Held keys are cleared so that no direction is still held after resuming.
        resetKeyStates();
    }

    // 恢复游戏
    public static final void resumeGame() {
        paused = false;
        playBgm();
    }

    public static final void unpause() {
        playBgm();
        paused = false;
    }

    // 退出游戏
    public static final void exitGame() {
        setInputEnabled(false);
        // State 2 makes the run loop stop on its next pass; input is already off and the music is
        // closed before the MIDlet is destroyed.
        state = 2;
        stopBgm();
        MainMIDlet.midlet.destroyApp(false);
    }

    public static final void setUpdateEnabled(boolean updateEnabled) {
        MainCanvas.updateEnabled = updateEnabled;
    }

    public static final void setInputEnabled(boolean inputEnabled) {
        MainCanvas.inputEnabled = inputEnabled;
        // Turning input off also stops screen updates through updateEnabled.
        updateEnabled = inputEnabled;
    }

    // 设置显示文字
    public static final void showText(boolean show, String text) {
        setInputEnabled(!show);
        showingText = show;
        textMessage = text;
    }

    public final void hideNotify() {
        // Called when the canvas is hidden; it pauses play and music and clears held keys.
        pauseGame();
    }

    public final void showNotify() {
        // Coming back resumes play only if NoteScene.cleared is set. Otherwise the pause screen
        // waits for the resume key or touch.
        if (NoteScene.cleared) {
            unpause();
        }
    }

    // 播放音乐
    public static final void playMusic(int trackIndex, int loopCount, boolean immediate) {
        // Without immediate this does nothing. With it, the old player is closed before the new
        // one is built, and this method does not call resume on the new one; playBgm does that.
        if (immediate) {
            pauseBgm();
            stopBgm();
            bgm = new MidiPlayer("/res/music/" + musicFiles[trackIndex], "audio/midi", loopCount);
        }
    }

    // 恢复播放背景音乐
    public static final void playBgm() {
        if (musicOn && bgm != null) {
            bgm.resume();
        }
    }

    // 暂停背景音乐
    public static final void pauseBgm() {
        if (bgm != null) {
            bgm.pause();
        }
    }

    // 重置方向键状态
    public static final void resetKeyStates() {
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
    }

    public static final void stopBgm() {
        if (bgm != null) {
            bgm.pause();
            bgm.close();
            bgm = null;
        }
        System.gc();
    }
}
