/*
 * Plays the configured frames, each over its background colour and for its delay, then shows a
 * static logo screen with edge art until a key is pressed. onEnter loads images and delays from
 * ConfigReader, update advances frameIndex by elapsed time, paint draws either the current frame
 * or the finished screen, and release drops the image references. On the finished screen, key 17
 * switches MainCanvas to mode 1 with music on, and 18 or 19 do the same with music off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements GameCanvasHandler {
    private boolean finished;
    private Image[] frames;
    private short[] frameDelays;
    private int frameIndex;
    private long lastFrameTime;
    private Image footerImage;
    private Image logoImage;
    private Image edgeImage;


    public SplashScreen() {
        frames = null;// 帧图片数组
        // -1 means not started, and every read clamps it to 0, so the first frame is shown and
        // timed before the first advance.
        frameIndex = -1;// 当前帧下标（-1表示未开始）
        onEnter(0);
    }

    public final void paint(Graphics g) {
        if (!finished) {
            if (ConfigReader.backgroundColors != null) {
                g.setColor(ConfigReader.backgroundColors[frameIndex < 0 ? 0 : frameIndex]);// 获取当前帧的背景色值
                g.fillRect(0, 0, 240, 320);
            }
            if (frames != null && frames[frameIndex < 0 ? 0 : frameIndex] != null) {
                g.drawImage(frames[frameIndex < 0 ? 0 : frameIndex], (240 - frames[frameIndex < 0 ? 0 : frameIndex].getWidth()) >> 1, (320 - frames[frameIndex < 0 ? 0 : frameIndex].getHeight()) >> 1, 0);
                return;
            }
        } else {
            g.setColor(DrawUtil.backColor);// 设置背景色
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(footerImage, 120, 310, Graphics.HCENTER | Graphics.BOTTOM);
            // Draws edgeImage as two half-width pieces in the bottom-left and bottom-right
            // corners, passing 0 and 1 to drawFrame.
            DrawUtil.drawFrame(g, edgeImage, 0, 320 - edgeImage.getHeight(), edgeImage.getWidth() >> 1, edgeImage.getHeight(), 0, 1);
            DrawUtil.drawFrame(g, edgeImage, 240 - edgeImage.getWidth() / 2, 320 - edgeImage.getHeight(), edgeImage.getWidth() >> 1, edgeImage.getHeight(), 1, 1);
        }
    }

    public final void release() {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                frames[i] = null;// 清空图片数组对象引用
            }
            frames = null;// 清空图片数组
        }
        footerImage = null;// 清空三张图片
        logoImage = null;
        edgeImage = null;
        if (frameDelays != null) {
            frameDelays = null;// 释放
        }
        // Drops every image and delay reference so the collector can reclaim them.
        System.gc();
    }

    public final boolean onEnter(int step) {
        footerImage = DrawUtil.loadImage("/res/menu/s1.png");// 加载三张图片
        logoImage = DrawUtil.loadImage("/res/menu/s2.png");
        edgeImage = DrawUtil.loadImage("/res/menu/s3.png");
        // Frames load only when the first path is non-blank and delays exist; otherwise frames
        // stays null and update finishes at once.
        if (ConfigReader.imagePaths != null && !ConfigReader.imagePaths[0].trim().equals("") && ConfigReader.frameDelays != null) {
            frames = new Image[ConfigReader.imagePaths.length];// 创建帧图片数组
            for (int i = 0; i < frames.length; i++) {
                frames[i] = DrawUtil.loadImage(ConfigReader.imagePaths[i]);// 加载当前图片帧
            }
        }
        frameDelays = ConfigReader.frameDelays;// 获取启动画面的帧延迟配置
        lastFrameTime = GameClock.getTime();// 记录当前时间
        System.gc();
        return true;
    }

    public final boolean handleKey(int key) {
        if (finished) {// 如果启动画面已经结束
            if (key == 17) {
                MainCanvas.setMode(1);
                MainCanvas.musicOn = true;
                return true;
            } else if (key == 18 || key == 19) {
                MainCanvas.setMode(1);
                MainCanvas.musicOn = false;
                return true;
            }
        }
        // Every key is reported as handled, even before the splash finishes.
        return true;
    }

    public final boolean onKeyHold(int key) {
        return true;
    }

    public final void update() {
        if (frames == null) {// 如果图片数组为空
            finished = true;// 标记启动画面结束
            return;
        }
        if (frameIndex >= frames.length) {// 如果帧下标超过数组长度
            finished = true;// 标记启动画面结束
            return;
        }
        // With three frames, frame 0 is timed twice (at index -1 and again at 0), then frames 1
        // and 2 are timed, and the index reaching 3 finishes the splash.
        if (System.currentTimeMillis() - lastFrameTime > frameDelays[frameIndex < 0 ? 0 : frameIndex]) {// 如果当前时间与上次换帧时间的差值大于当前帧的延迟
            lastFrameTime = System.currentTimeMillis();// 记录当前时间为上次换帧时间
            frameIndex++;// 帧下标加1
            if (frameIndex >= frames.length) {// 如果帧下标超过数组长度
                finished = true;// 标记启动画面结束
            }
        }
    }

    public final void handleKeyUp(int key) {// 按键松开(不做任何操作)
    }
}
