package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
  private int rowGap;
  private int width;
  private int align;
  private int rowHeight;
  private int offsetX;
  private int rowCount = 0;
  private int styles[];
  private String rows[];

  public static final int getMarginX() {
    return DrawUtil.fontWidth;
  }

  public static final int getMarginY() {
    return DrawUtil.lineHeight;
  }

  private final void setData(String rows[], int styles[]) {
    this.rows = rows;
    this.styles = styles;
  }

  private TextLayout(int rowHeight, int rowGap, int align, int width) {
    this.rowHeight = rowHeight;
    this.rowGap = rowGap;
    this.align = align;
    this.width = width;
  }

  public final void drawLines(Graphics g, int y, int x, int style) {
    y += offsetX;
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != null) {
        DrawUtil.drawText(g, style, 0, rows[i], y, x, 0);
        y += rowHeight + rowGap;
      }
    }
  }

  public final void drawAllLines(Graphics g, int y, int x) {
    y += offsetX;
    for (int i = 0; i < rows.length; i++) {
      if (rows[i] != null) {
        // Every row uses styles[0]; the per-row styles are not consulted here.
        DrawUtil.drawText(g, styles[0], 0, rows[i], y, x, 0);
        y += rowHeight + rowGap;
      }
    }
  }

  // Draws at most limit rows; returns true when an empty row is reached
  // or the limit covers all rows, false otherwise
  public final boolean drawLinesUpTo(Graphics g, int y, int x, int limit) {
    boolean doneRet = false;
    y += offsetX;
    // Stops after limit rows; a null row ends drawing early and reports completion.
    for (int i = 0; i < rows.length && i <= limit - 1; i++) {
      if (rows[i] != null) {
        DrawUtil.drawText(g, styles[0], 0, rows[i], y, x, 0);
        y += rowHeight + rowGap;
        continue;
      }
      return true;
    }
    if (limit >= rows.length)
      doneRet = true;
    return doneRet;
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
                                                int rowHeight, int rowGap, int align, int defaultStyle) {
    if (text == null) {
      return null;
    }
    System.currentTimeMillis();
    Vector vector = new Vector();
    // Number of rows that fit in width: n rows need n*(rowHeight+rowGap)-rowGap pixels, so e.g.
    // width 30, rowHeight 8, rowGap 2 gives 32/10 = 3 rows, and width 28 gives 30/10 = 3 too.
    int maxRows = (width + rowGap) / (rowHeight + rowGap);
    for (int c = 0; c < text.length; c++) {
      int style = defaultStyle;
      int rowIndex = 0;
      String lines_txt = text[c];
      TextLayout lines = new TextLayout(rowHeight, rowGap, align, width);
      String rows[] = new String[maxRows];
      int row_styles[] = new int[maxRows];
      if (lines_txt == null) {
        continue;
      }
      for (int i = 0; i < lines_txt.length(); i++) {
        int delta;
        String txt = lines_txt.substring(i, i + 1);
        // A character known to DrawUtil.indexOfChar is a style marker, not a row: it switches to
        // that style, or back to defaultStyle if that style is already active.
        if ((delta = DrawUtil.indexOfChar(txt)) == -1) {
          rows[rowIndex] = txt;
          row_styles[rowIndex] = style;
          rowIndex++;
        } else if (style == delta) {
          style = defaultStyle;
        } else {
          style = delta;
        }
        // A page is flushed when full or at the last character; a trailing style marker can flush
        // a page whose later slots are still null.
        if (rowIndex == maxRows || i == lines_txt.length() - 1) {
          rowIndex = 0;
          lines.setData(rows, row_styles);
          if (!lines.layoutRows()) {
            vector.addElement(lines);
          }
          // A fresh page is only needed when characters remain; otherwise the flushed arrays stay
          // with the stored layout.
          if (i != lines_txt.length() - 1) {
            lines = new TextLayout(rowHeight, rowGap, align, width);
            rows = new String[maxRows];
            row_styles = new int[maxRows];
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
                                                  int styles[]) {
    if (text == null) {
      return null;
    }
    Vector vector = new Vector();
    int maxRows = (width + rowGap) / (rowHeight + rowGap);
    for (int c = 0; c < text.length; c++) {
      int rowIndex = 0;
      String lines_txt = text[c];
      if (lines_txt == null) {
        continue;
      }
      TextLayout lines = new TextLayout(rowHeight, rowGap, align, width);
      String rows[] = new String[maxRows];
      for (int i = 0; i < lines_txt.length(); i++) {
        rows[rowIndex] = lines_txt.substring(i, i + 1);
        rowIndex++;
        if (rowIndex == maxRows || i == lines_txt.length() - 1) {
          rowIndex = 0;
          // All pages share the same caller-supplied styles array.
          lines.setData(rows, styles);
          if (!lines.layoutRows()) {
            vector.addElement(lines);
          }
          if (i != lines_txt.length() - 1) {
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
}
