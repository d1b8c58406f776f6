package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
  private int rowGap;
  private int width;
  private int align;
  private int rowHeight;
  private int offsetX;
  private int rowCount = 0;
  private int colors[];
  private String rows[];

  public static final int getCharWidth() {
    return DrawUtil.fontWidth;
  }

  public static final int getLineHeight() {
    return DrawUtil.lineHeight;
  }

  private final void setData(String rows[], int colors[]) {
    this.rows = rows;
    this.colors = colors;
  }

  private TextLayout(int rowHeight, int rowGap, int align, int width) {
    this.rowHeight = rowHeight;
    this.rowGap = rowGap;
    this.align = align;
    this.width = width;
  }

  public final void drawLines(Graphics g, int x, int y, int color) {
    x += offsetX;
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != null) {
        DrawUtil.drawText(g, color, 0, rows[i], x, y, 0);
        x += rowHeight + rowGap;
      }
    }
  }

  public final void drawAllLines(Graphics g, int x, int y) {
    x += offsetX;
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != null) {
        // Every row uses colors[0]; the per-row colors are not consulted here.
        DrawUtil.drawText(g, colors[0], 0, rows[i], x, y, 0);
        x += rowHeight + rowGap;
      }
    }
  }

  // Draws at most limit rows; returns true when an empty row is reached
  // or the limit covers all rows, false otherwise
  public final boolean drawLinesUpTo(Graphics g, int x, int y, int limit) {
    x += offsetX;
    // Stops after limit rows; a null row ends drawing early and reports completion.
    for (int i = 0; i < rows.length && i <= limit - 1; i++) {
      if (rows[i] != null) {
        DrawUtil.drawText(g, colors[0], 0, rows[i], x, y, 0);
        x += rowHeight + rowGap;
        continue;
      }
      return true;
    }
    return limit >= rows.length;
  }

  private final void updateOffset() {
    switch (align) {
      case 3:
        if (rowCount != 0) {
          // Centers the used rows: free space is (width+rowGap) minus rowCount full steps, halved;
          // e.g. width 30, step 10, 2 rows gives (32-20)>>1 = 6.
          offsetX = ((width + rowGap) - (rowHeight + rowGap) * rowCount) >> 1;
        }
        break;
      case 0:
        offsetX = 0;
        break;
      case 1:
        // Uses rows.length, not rowCount, so trailing null slots still shift the block up by a
        // full step each.
        offsetX = -(rowHeight + rowGap) * rows.length;
        break;
      default:
        break;
    }
  }

  private final boolean layoutRows() {
    rowCount = 0;
    // Returns true when there is nothing to draw; callers then drop this layout instead of adding
    // it.
    if (rows == null || rows.length <= 0 || rows[0] == null) {
      return true;
    }
    // Counts rows only up to the first null, so rowCount stops at the end of the filled prefix.
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] == null) {
        break;
      }
      rowCount++;
    }
    updateOffset();
    return false;
  }

  public static final TextLayout[] splitByChars(String text[], int width,
                                                int rowHeight, int rowGap, int align, int defaultColor) {
    if (text == null) {
      return null;
    }
    Vector vector = new Vector();
    // Number of rows that fit in width: n rows need n*(rowHeight+rowGap)-rowGap pixels, so e.g.
    // width 30, rowHeight 8, rowGap 2 gives 32/10 = 3 rows, and width 28 gives 30/10 = 3 too.
    int maxRows = (width + rowGap) / (rowHeight + rowGap);
    for (int c = 0; c < text.length; c++) {
      int color = defaultColor;
      int rowIndex = 0;
      String lineText = text[c];
      TextLayout lines = new TextLayout(rowHeight, rowGap, align, width);
      String rows[] = new String[maxRows];
      int rowColors[] = new int[maxRows];
      if (lineText == null) {
        continue;
      }
      for (int i = 0; i < lineText.length(); i++) {
        int markColor;
        String txt = lineText.substring(i, i + 1);
        // A character known to DrawUtil.markColor is a color marker, not a row: it switches to
        // that color, or back to defaultColor if that color is already active.
        if ((markColor = DrawUtil.markColor(txt)) == -1) {
          rows[rowIndex] = txt;
          rowColors[rowIndex] = color;
          rowIndex++;
        } else if (color == markColor) {
          color = defaultColor;
        } else {
          color = markColor;
        }
        // A page is flushed when full or at the last character; a trailing color marker can flush
        // a page whose later slots are still null.
        if (rowIndex == maxRows || i == lineText.length() - 1) {
          rowIndex = 0;
          lines.setData(rows, rowColors);
          if (!lines.layoutRows()) {
            vector.addElement(lines);
          }
          // A fresh page is only needed when characters remain; otherwise the flushed arrays stay
          // with the stored layout.
          if (i != lineText.length() - 1) {
            lines = new TextLayout(rowHeight, rowGap, align, width);
            rows = new String[maxRows];
            rowColors = new int[maxRows];
          }
        }
      }
    }
    TextLayout result[] = new TextLayout[vector.size()];
    vector.copyInto(result);
    vector.removeAllElements();
    return result;
  }

  public static final TextLayout[] splitByIndexes(String text[], int width,
                                                  int rowHeight, int rowGap, int align,
                                                  int colors[]) {
    if (text == null) {
      return null;
    }
    Vector vector = new Vector();
    int maxRows = (width + rowGap) / (rowHeight + rowGap);
    for (int c = 0; c < text.length; c++) {
      int rowIndex = 0;
      String lineText = text[c];
      if (lineText == null) {
        continue;
      }
      TextLayout lines = new TextLayout(rowHeight, rowGap, align, width);
      String rows[] = new String[maxRows];
      for (int i = 0; i < lineText.length(); i++) {
        rows[rowIndex] = lineText.substring(i, i + 1);
        rowIndex++;
        if (rowIndex == maxRows || i == lineText.length() - 1) {
          rowIndex = 0;
          // All pages share the same caller-supplied colors array.
          lines.setData(rows, colors);
          if (!lines.layoutRows()) {
            vector.addElement(lines);
          }
          if (i != lineText.length() - 1) {
            lines = new TextLayout(rowHeight, rowGap, align, width);
            rows = new String[maxRows];
          }
        }
      }
    }
    // Unlike splitByChars, an input with no drawable rows yields null rather than an empty array.
    if (vector.size() == 0) {
      return null;
    }
    TextLayout result[] = new TextLayout[vector.size()];
    vector.copyInto(result);
    vector.removeAllElements();
    return result;
  }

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
