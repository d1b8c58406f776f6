package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text from a glyph sheet of a fixed grid, with indices into the alphabet counted row by
 * row.
 */
public final class BitmapFont {
    private Image sheet;
    private int glyphsPerRow;
    private int rowCount;
    private char[] alphabet;

    public BitmapFont(Image sheet, String alphabet, int cellWidth, int cellHeight) {
        this.sheet = sheet;
        this.alphabet = alphabet.toCharArray();
        // These hold the sheet size divided by the cell size, which is a count of cells and not
        // pixels. Spacing below uses them plus 2.
        this.glyphsPerRow = sheet.getWidth() / cellWidth;
        this.rowCount = sheet.getHeight() / cellHeight;
    }

    public final int[] toIndices(String text) {
        int[] indices = new int[text.length()];
        char[] chars = text.toCharArray();
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = -1;
            for (int j = 0; j < this.alphabet.length; ++j) {
                if (chars[i] == this.alphabet[j]) {
                    indices[i] = j;
                    break;
                }
            }
            // Characters missing from the alphabet keep index -1 and are still passed to
            // drawGlyph.
            if (indices[i] == -1) {
                System.out.println(new StringBuffer("find woreds error! words =").append(chars[i]).toString());
            }
        }
        return indices;
    }

    public final int getLineHeight() {
        return this.rowCount + 2;
    }

    public final int getTextWidth(int[] indices) {
        // Every glyph advances by the same step. For example, with 10 per row, 3 characters take
        // 36.
        return indices.length * (this.glyphsPerRow + 2);
    }

    public final int drawText(Graphics graphics, int[] indices, int x, int y) {
        if (indices != null) {
            for (int i = 0; i < indices.length; ++i) {
                DrawUtil.drawFrameTransformed(graphics, this.sheet, x, y, this.glyphsPerRow, this.rowCount, 0, indices[i], 0);
                x += this.glyphsPerRow + 2;
            }
        }
        return x;
    }
}
