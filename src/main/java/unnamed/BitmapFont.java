package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text from a glyph sheet of a fixed grid, with indices into the alphabet counted row by
 * row.
 */
public final class BitmapFont {
    private Image sheet;
    private int glyphWidth;
    private int glyphHeight;
    private char[] alphabet;

    public BitmapFont(Image sheet, String alphabet, int columns, int rows) {
        this.sheet = sheet;
        this.alphabet = alphabet.toCharArray();
        // The sheet size divided by the columns and rows of the grid gives the glyph size in
        // pixels. Spacing below uses it plus 2.
        this.glyphWidth = sheet.getWidth() / columns;
        this.glyphHeight = sheet.getHeight() / rows;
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
        return this.glyphHeight + 2;
    }

    public final int getTextWidth(int[] indices) {
        // Every glyph advances by the same step. For example, with glyphs 10 pixels wide, 3
        // characters take 36.
        return indices.length * (this.glyphWidth + 2);
    }

    public final int drawText(Graphics graphics, int[] indices, int x, int y) {
        if (indices != null) {
            for (int i = 0; i < indices.length; ++i) {
                DrawUtil.drawFrameTransformed(graphics, this.sheet, x, y, this.glyphWidth, this.glyphHeight, 0, indices[i], 0);
                x += this.glyphWidth + 2;
            }
        }
        return x;
    }
}
