package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing, text, random and resource helpers shared by every screen.
 */
public class DrawUtil {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // Height of one text line, and the advance of one (Chinese) character.
    public static int lineHeight = font.getHeight();
    public static int fontWidth = font.stringWidth("中");
    // Default text colour and the screen background colour.
    public static int textColor = 0xFFFFFF;
    public static int backColor = 0;
    // Text markup: each marker character toggles its colour on or off (see markColor).
    private static final String markChars = "^";
    private static final int[] markColors = {0xFFCC00};
    private static Random random = new Random();

    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("loadImage failed: " + path);
            // A missing image gives null, and the drawing helpers here skip a null image.
            return null;
        }
    }

    public static final String resourcePath(String path) {
        return path;
    }

    public static final DataInputStream openStream(String path) {
        // getResourceAsStream gives null for a missing resource, so callers must check for a null
        // stream.
        InputStream in = DrawUtil.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }

    public static final int[] readInts(DataInputStream dis) {
        return StreamUtil.readInts(dis);
    }

    // A byte count, then that many readInts rows; a count of zero or less gives null.
    public static final int[][] readRows(DataInputStream dis) throws IOException {
        // readByte is signed, so a count byte of 128 or more reads as negative and gives null.
        int n = dis.readByte();
        if (n <= 0) {
            return null;
        }
        int[][] rows = new int[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = readInts(dis);
        }
        return rows;
    }

    /**
     * Draws frame `frame` of a strip of fw x fh frames: axis 0 stacks them vertically, axis 1
     * side by side.
     */
    public static final void drawFrame(Graphics g, Image img, int x, int y, int fw, int fh, int frame, int axis) {
        if (img == null) {
            return;
        }
        // Example: axis 1, fw 16, frame 3 shifts the strip 48 px left so that frame lands at x.
        int sx = axis == 1 ? frame * fw : 0;
        int sy = axis == 1 ? 0 : frame * fh;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect intersects the current clip, so only the one cell shows. The old clip is
        // restored after drawing.
        g.clipRect(x, y, fw, fh);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws cell `index` (counted row by row) of a grid of cw x ch cells with a Sprite transform
     * (0 none, 1 TRANS_MIRROR_ROT180 = vertical flip, 2 TRANS_MIRROR).
     */
    public static final void drawFrameTransformed(Graphics g, Image img, int x, int y, int cw, int ch, int transform, int index, int anchor) {
        if (img == null || cw <= 0 || ch <= 0) {
            return;
        }
        int cols = img.getWidth() / cw;
        // Rejects a cell whose row lies below the image. With 4 columns and ch 16, index 9 needs
        // 48 px of height.
        if (index < 0 || cols <= 0 || (index / cols + 1) * ch > img.getHeight()) {
            return;
        }
        g.drawRegion(img, index % cols * cw, index / cols * ch, cw, ch, transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict comparisons: rectangles that only touch at an edge do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static final int distanceSquared(int x1, int y1, int x2, int y2) {
        // Squared to avoid a square root. A coordinate difference over about 46340 overflows int.
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    // A random value from lo to hi, both included.
    public static final int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // nextInt(n) returns 0..n-1, hence the +1 to include hi.
        return lo + random.nextInt(hi - lo + 1);
    }

    // True with a chance of pct percent.
    public static final boolean rollPercent(int pct) {
        // pct 0 or less is never true, and 100 or more is always true.
        return random.nextInt(100) < pct;
    }

    public static final int divideRoundUp(int a, int b) {
        // For positive values only: 7 and 3 give 3. A b of 0 throws ArithmeticException.
        return (a + b - 1) / b;
    }

    public static final int measureWidth(String text) {
        return TextLayout.measureWidth(text, font);
    }

    // The markup colour of a one-character string, or -1 for ordinary text.
    public static final int markColor(String ch) {
        int i = markChars.indexOf(ch);
        return i == -1 ? -1 : markColors[i];
    }

    // One row of a TextLayout; style is always 0 (plain).
    public static final void drawText(Graphics g, int color, int style, String text, int x, int y, int anchor) {
        g.setColor(color);
        g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Text wrapped to width w from (x, y), lineSpacing px between lines, skipping the first
     * startLine lines.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int w, int h, int color, int lineSpacing, int startLine) {
        if (text == null) {
            return;
        }
        g.setColor(color);
        g.setFont(font);
        // y + h is passed as the bottom limit for the lines drawn.
        TextLayout.drawWrappedText(g, text, font, w, y + h, startLine, x, y, lineSpacing);
    }

    /**
     * Text wrapped in the box (x, y, w, h), scrolled up by offset px (a negative offset moves it
     * down). Returns how far the text can scroll: its height minus h, 0 or less if it fits.
     */
    public static final int drawScrollText(Graphics g, String text, int x, int y, int w, int h, int color, int offset) {
        if (text == null) {
            return 0;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setColor(color);
        g.setFont(font);
        // A positive offset starts the text above y, and the clip hides what scrolls out.
        int top = y - offset;
        // Integer.MAX_VALUE lays out every line, so only the clip limits what shows.
        int[] end = TextLayout.drawWrappedText(g, text, font, w, Integer.MAX_VALUE, 0, x, top, 0);
        g.setClip(cx, cy, cw, ch);
        // Example: top 100, last line at 180, font height 20, h 60 gives 180 + 20 - 100 - 60 = 40
        // px left to scroll.
        return end[0] + font.getHeight() - top - h;
    }

    // Digits from a strip of `cells` frames side by side (frame n is digit n); returns the end x.
    public static final int drawNumber(Graphics g, Image strip, int value, int x, int y, int cells) {
        if (strip == null) {
            return x;
        }
        // A 100 px strip of 10 cells gives 10 px digits.
        int fw = strip.getWidth() / cells;
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Other characters, such as the minus sign of a negative value, are skipped without
            // advancing x.
            if (c >= '0' && c <= '9') {
                drawFrame(g, strip, x, y, fw, strip.getHeight(), c - '0', 1);
                x += fw;
            }
        }
        return x;
    }

    // "cur/max", the slash being frame slashFrame of the strip; returns the end x.
    public static final int drawNumberRatio(Graphics g, Image strip, int cur, int max, int x, int y, int cells, int slashFrame) {
        if (strip == null) {
            return x;
        }
        int fw = strip.getWidth() / cells;
        x = drawNumber(g, strip, cur, x, y, cells);
        drawFrame(g, strip, x, y, fw, strip.getHeight(), slashFrame, 1);
        // The second number starts one cell past the slash.
        return drawNumber(g, strip, max, x + fw, y, cells);
    }

    // A bar w*cur/max wide filled with the image (tiled), over bgColor unless it is -1.
    public static final void drawBar(Graphics g, int x, int y, int w, int h, int bgColor, Image fill, int max, int cur) {
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, w, h);
        }
        if (max <= 0 || cur <= 0) {
            return;
        }
        // Example: w 100, cur 30, max 120 gives 25 px. cur at or above max fills the full width.
        drawGauge(g, fill, x, y, cur >= max ? w : w * cur / max, h);
    }

    // The image tiled over the rectangle.
    public static final void drawGauge(Graphics g, Image img, int x, int y, int w, int h) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // Tiles from the top-left corner, and the clip cuts the last row and column.
        for (int i = 0; i < w; i += img.getWidth()) {
            for (int j = 0; j < h; j += img.getHeight()) {
                g.drawImage(img, x + i, y + j, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // steps colours from `from` to `to`, each channel moving evenly.
    public static final int[] buildColorFade(int from, int to, int steps) {
        int[] path = new int[steps];
        for (int i = 0; i < steps; i++) {
            int c = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                // Each channel is kept to 0..255, and any alpha byte is dropped.
                int a = from >> shift & 0xFF;
                int b = to >> shift & 0xFF;
                // Example: 0x000000 to 0xFF0000 in 3 steps gives red 0, 127, 255. One step gives
                // just `to`, and zero steps gives an empty array.
                c |= (steps > 1 ? a + (b - a) * i / (steps - 1) : b) << shift;
            }
            path[i] = c;
        }
        return path;
    }

    public static final String[] splitText(String text, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        // Consecutive separators give empty parts, and the result always has at least one part.
        while ((i = text.indexOf(sep, start)) != -1) {
            parts.addElement(text.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // "RRGGBB" in hex, with or without a leading "#" or "0x".
    public static final int parseColor(String text) {
        text = text.trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        } else if (text.startsWith("0x") || text.startsWith("0X")) {
            text = text.substring(2);
        }
        // Anything else throws NumberFormatException. "#FFCC00" gives 0xFFCC00.
        return Integer.parseInt(text, 16);
    }
}
