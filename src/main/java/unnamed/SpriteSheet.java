package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A .sprite file (read with DataInputStream, big-endian) and the PNG its cells are cut from:
 *   byte actionCount
 *   per action:
 *     byte frameCount
 *     per frame:
 *       short cellX, cellY, cellW, cellH   the picture in the PNG
 *       short drawX, drawY                 where the picture's top-left goes, from the foot point
 *       byte  duration                     ticks the frame shows (at least 1)
 *       short atkX, atkY, atkW, atkH       part 0: attack box from the foot point (atkW 0 = none)
 *       short bodyX, bodyY, bodyW, bodyH   part 1: body box from the foot point
 *       byte  eventType                    -1 none, else the frame event (type, dx, dy)
 *       short eventX, eventY               only when eventType != -1
 */
public class SpriteSheet {

    // Indices into a frame's int[].
    public static final int CELL_X = 0, CELL_Y = 1, CELL_W = 2, CELL_H = 3, DRAW_X = 4, DRAW_Y = 5,
            DURATION = 6, PARTS = 7, EVENT_TYPE = 15, EVENT_X = 16, EVENT_Y = 17;

    public int actionCount;
    private int[][][] frames;
    private Image image;
    // The sheet's own playhead, for callers that draw it directly.
    public int x, y;
    public int action;
    public int frame;
    private int tick;

    public SpriteSheet(String spritePath, String pngPath) {
        image = DrawUtil.loadImage(pngPath);
        frames = new int[0][][];
        try {
            InputStream in = getClass().getResourceAsStream(spritePath);
            DataInputStream dis = new DataInputStream(in);
            // readByte is signed. A count of 128 or more reads as negative, the allocation throws,
            // and the catch leaves an empty sheet.
            actionCount = dis.readByte();
            frames = new int[actionCount][][];
            for (int a = 0; a < actionCount; a++) {
                frames[a] = new int[dis.readByte()][];
                for (int f = 0; f < frames[a].length; f++) {
                    // 18 slots run up to EVENT_Y; the event fields stay 0 when a frame has no
                    // event.
                    int[] fr = new int[18];
                    for (int i = CELL_X; i <= DRAW_Y; i++) {
                        fr[i] = dis.readShort();
                    }
                    fr[DURATION] = dis.readByte();
                    // Two boxes of four shorts each. Part p, field f sits at PARTS + p * 4 + f, so
                    // the body height is index 14.
                    for (int i = PARTS; i < EVENT_TYPE; i++) {
                        fr[i] = dis.readShort();
                    }
                    fr[EVENT_TYPE] = dis.readByte();
                    // The event coordinates are in the stream only when there is an event, so
                    // frames differ in length.
                    if (fr[EVENT_TYPE] != -1) {
                        fr[EVENT_X] = dis.readShort();
                        fr[EVENT_Y] = dis.readShort();
                    }
                    frames[a][f] = fr;
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("load sprite error: " + spritePath);
            actionCount = 0;
            frames = new int[0][][];
        }
    }

    public final int getFrameCountOf(int action) {
        return action < 0 || action >= actionCount ? 0 : frames[action].length;
    }

    public final int[] frameAt(int action, int frame) {
        return frame < 0 || frame >= getFrameCountOf(action) ? null : frames[action][frame];
    }

    private final int getPart(int action, int frame, int part, int field) {
        int[] fr = frameAt(action, frame);
        // A missing action or frame reads as a zero box, which callers take as no attack box.
        return fr == null ? 0 : fr[PARTS + part * 4 + field];
    }

    public final int getPartX(int action, int frame, int part) {
        return getPart(action, frame, part, 0);
    }

    public final int getPartY(int action, int frame, int part) {
        return getPart(action, frame, part, 1);
    }

    public final int getPartWidth(int action, int frame, int part) {
        return getPart(action, frame, part, 2);
    }

    public final int getPartHeight(int action, int frame, int part) {
        return getPart(action, frame, part, 3);
    }

    // Draws a frame with its foot point at (x, y).
    public final void paintFrame(Graphics g, int action, int frame, int x, int y) {
        int[] fr = frameAt(action, frame);
        if (fr == null || image == null || fr[CELL_W] <= 0 || fr[CELL_H] <= 0) {
            return;
        }
        int dx = x + fr[DRAW_X];
        int dy = y + fr[DRAW_Y];
        // clipRect only narrows the current clip, so the cell stays inside the caller's clip. The
        // old clip is restored so later draws aren't confined to the cell.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(dx, dy, fr[CELL_W], fr[CELL_H]);
        // Shifts the whole PNG so the cell lands at (dx, dy): cell (32, 0), draw offset (-8, -24)
        // and foot (100, 200) give dx 92 and the image drawn at (60, 176).
        g.drawImage(image, dx - fr[CELL_X], dy - fr[CELL_Y], Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /* ---------------- Playhead ---------------- */

    public final void setAction(int action) {
        // Setting the current action again keeps the frame and tick running.
        if (this.action != action) {
            this.action = action;
            reset();
        }
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        tick = 0;
    }

    // Follows another animation's frame, wrapping at this action's length.
    public final void setSequence(int frame) {
        int count = getFrameCount();
        // Frame 7 of a 3-frame action becomes 1.
        setFrame(count > 0 ? frame % count : 0);
    }

    public final int getFrameCount() {
        return getFrameCountOf(action);
    }

    public final int getFrameHeight() {
        int[] fr = frameAt(action, frame);
        return fr == null ? 0 : fr[CELL_H];
    }

    // Counts one tick; after the frame's duration goes to the next frame, wrapping to 0.
    public final void nextFrame() {
        int[] fr = frameAt(action, frame);
        // A frame with duration 3 shows for 3 calls; duration 0 or 1, or an invalid frame,
        // advances on every call.
        if (fr != null && ++tick < fr[DURATION]) {
            return;
        }
        tick = 0;
        frame++;
        // An action with no frames keeps frame at 0.
        if (frame >= getFrameCount()) {
            frame = 0;
        }
    }

    public final void reset() {
        frame = 0;
        tick = 0;
    }

    public final void paint(Graphics g, int x, int y) {
        paintFrame(g, action, frame, x, y);
    }

    public final void paint(Graphics g) {
        paintFrame(g, action, frame, x, y);
    }
}
