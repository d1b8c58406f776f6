package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout2 {

    // Returns the index after a newline or of the first overflowing char, or 0 if the text fits
    public static final int findWrapIndex(String text, Font font, int width) {
        // With 6-pixel characters and width 20, three characters sum to 18 and the fourth reaches
        // 24, so 3 is returned.
        int currentWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char currentChar = text.charAt(i);
            if (currentChar == '\n') {
                return i + 1;
            }
            currentWidth += font.charWidth(currentChar);
            if (currentWidth > width) {
                return i;
            }
        }
        return 0;
    }

    public static final int measureWidth(String text, Font font) {
        int totalWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            totalWidth += font.charWidth(text.charAt(i));
        }
        return totalWidth;
    }

    // Returns the last y position and the number of lines that reached maxY
    public static final int[] drawWrappedText(Graphics g, String text, Font font, int wrapWidth,
            int maxY, int startLine, int x, int y, int lineSpacing) {
        int lineIndex = 0;
        int clippedLineCount = 0;
        while (true) {
            int breakIndex = findWrapIndex(text, font, wrapWidth);
            String lineText;
            if (breakIndex == 0) {
                break;
            }
            // A newline break excludes the newline from the drawn line, while an overflow break
            // keeps every character before the break.
            if (text.charAt(breakIndex - 1) == '\n') {
                lineText = text.substring(0, breakIndex - 1);
            } else {
                lineText = text.substring(0, breakIndex);
            }
            // Lines before startLine are consumed without drawing and without advancing y.
            if (lineIndex >= startLine && y < maxY) {
                g.drawString(lineText, x, y, 0);
                y = y + font.getHeight() + lineSpacing;
            }
            // Counts the line that pushed y to maxY and every line after it.
            if (y >= maxY) {
                clippedLineCount++;
            }
            lineIndex++;
            text = text.substring(breakIndex, text.length());
        }
        // The tail that fits is drawn under the same startLine and maxY checks.
        if (lineIndex >= startLine && y < maxY) {
            g.drawString(text, x, y, 0);
        }
        return new int[]{y, clippedLineCount};
    }
}
