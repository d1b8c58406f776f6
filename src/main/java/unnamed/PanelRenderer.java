/*
 * Draws the game's framed UI panels and the text, lists and menus placed on them, and builds a set
 * of fading shadow images. The constructor creates the shadow frames and loads every texture,
 * corner and edge image first, so the drawing methods expect those fields to be set. Each panel
 * method picks a fill colour, a texture, a corner strip and four edge images and passes them to
 * drawFramedPanel. That method paints the background, then the edges, then the corners, each under
 * its own clip rectangle. The text and menu helpers size a panel from the text's measured width
 * and the line height, draw it, then draw the text inside.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PanelRenderer {

    /**
     * Corner strip for the textured panel; drawFramedPanel uses a quarter of its width for each
     * corner.
     */
    private Image cornerImage;
    /**
     * Corner strip used by drawPlainPanel, which has no texture.
     */
    private Image plainCornerImage;
    /**
     * Edge images indexed top, bottom, left, right; the constructor fills the bottom and right
     * slots with the top and left images.
     */
    private Image[] edgeImages;
    /**
     * Highlight edges in the same top, bottom, left, right order, each loaded from its own image.
     */
    private Image[] highlightEdgeImages;
    private Image highlightCornerImage;
    private Image textureImage;
    private Image highlightTexture;
    /**
     * Incremented by each drawListPanel call and never reset here.
     */
    public int drawCount = 0;
    /**
     * Items per page that drawListPanel passes to drawItemPage.
     */
    public static int visibleRows = 2;
    /**
     * Evaluated once at class initialization from DrawUtil.lineHeight, giving two lines plus 16
     * px; later changes to lineHeight do not update it.
     */
    public static int listHeight = DrawUtil.lineHeight * 2 + 18 - 2;
    public static int textWidth = 210;
    public Image[] shadowFrames;
    public Image[] reversedShadowFrames;

    /* ---------------- Shadows ---------------- */

    private final void initShadowFrames() {
        // Eight frames: index 0 is the opaque black source image and indexes 1 to 7 are
        // translucent copies of it.
        shadowFrames = new Image[8];
        Image frontFrame = Image.createImage(4, 4);
        Graphics graphics = frontFrame.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, frontFrame.getWidth(), frontFrame.getHeight());

        shadowFrames[0] = frontFrame;

        // Reused buffer; getRGB refills it from the unchanged black frame on each pass, so every
        // copy is masked from full opacity rather than from the previous copy.
        int[] pixels = new int[frontFrame.getWidth() * frontFrame.getHeight()];

        for (int i = 0; i < 7; i++) {
            // Alpha falls as 255 divided by the pass number plus one: passes 0, 1, 2 and 6 give
            // 255, 127, 85 and 36.
            int alpha = 255 / (i + 1);
            // The mask keeps all colour bits and sets the top byte to alpha, so ANDing an opaque
            // black pixel with it leaves black at that alpha.
            int rgba = (alpha << 24) | 0xFFFFFF;

            frontFrame.getRGB(
                    pixels,
                    0,
                    frontFrame.getWidth(),
                    0, 0,
                    frontFrame.getWidth(),
                    frontFrame.getHeight()
            );

            for (int j = 0; j < pixels.length; j++) {
                pixels[j] &= rgba;
            }

            // The true flag keeps the alpha channel in the new image.
            shadowFrames[i + 1] = Image.createRGBImage(
                    pixels,
                    frontFrame.getWidth(),
                    frontFrame.getHeight(),
                    true
            );
        }

        reversedShadowFrames = new Image[8];

        // The reversed array runs from the faintest frame at index 0 (shadowFrames[7]) to the
        // opaque source at index 7.
        for (int i = 0; i < 8; i++) {
            reversedShadowFrames[i] = shadowFrames[8 - i - 1];
        }
    }

    /* ---------------- Construction ---------------- */

    public PanelRenderer() {
        initShadowFrames();
        textureImage = DrawUtil.loadImage("/res/ui/diwen.png");
        highlightTexture = DrawUtil.loadImage("/res/ui/diwen2.png");
        cornerImage = DrawUtil.loadImage("/res/ui/conner.png");
        plainCornerImage = DrawUtil.loadImage("/res/ui/conner1.png");

        // Only two edge images are loaded; the bottom slot reuses the top image and the right slot
        // reuses the left one.
        edgeImages = new Image[4];
        edgeImages[0] = DrawUtil.loadImage("/res/ui/top.png");
        edgeImages[1] = edgeImages[0];
        edgeImages[2] = DrawUtil.loadImage("/res/ui/left.png");
        edgeImages[3] = edgeImages[2];

        highlightCornerImage = DrawUtil.loadImage("/res/ui/conner2.png");
        highlightEdgeImages = new Image[4];
        highlightEdgeImages[0] = DrawUtil.loadImage("/res/ui/top2.png");
        highlightEdgeImages[1] = DrawUtil.loadImage("/res/ui/bottom2.png");
        highlightEdgeImages[2] = DrawUtil.loadImage("/res/ui/left2.png");
        highlightEdgeImages[3] = DrawUtil.loadImage("/res/ui/right2.png");
    }

    /* ---------------- Panel Drawing ---------------- */

    public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        // Draws the same as drawTexturedPanel; drawListPanel reaches the textured look through
        // this method.
        drawTexturedPanel(g, x, y, width, height);
    }

    public final void drawTexturedPanel(Graphics g, int x, int y, int width, int height) {
        // Textured background with all four corners; the fill colour is passed but only used when
        // there is no texture.
        drawFramedPanel(g, x, y, width, height, 8671975,
                textureImage, cornerImage,
                true, true, true, true,
                edgeImages[0], edgeImages[1], edgeImages[2], edgeImages[3]);
    }

    public final void drawPlainPanel(Graphics g, int x, int y, int width, int height) {
        // A null texture makes drawFramedPanel fill the area with the fill colour instead of
        // tiling.
        drawFramedPanel(g, x, y, width, height, 8671975,
                null, plainCornerImage,
                true, true, true, true,
                edgeImages[0], edgeImages[1], edgeImages[2], edgeImages[3]);
    }

    public final void drawHighlightPanel(Graphics g, int x, int y, int width, int height) {
        // Highlight style, with its own texture, corner strip, four distinct edge images and a
        // different fill colour.
        drawFramedPanel(g, x, y, width, height, 16701133,
                highlightTexture, highlightCornerImage,
                true, true, true, true,
                highlightEdgeImages[0], highlightEdgeImages[1], highlightEdgeImages[2], highlightEdgeImages[3]);
    }

    /* ---------------- Text Boxes ---------------- */

    public final void drawTextBox(Graphics g, String text, int centerX, int centerY, int width, int textColor) {
        // Text wraps 10 px in from each side, so it gets the width minus 20.
        int innerWidth = width - 20;
        // The line count is the text width divided by the inner width, rounded up: width 200 gives
        // 180 inner, and a 400 px text gives 400/180+1 = 3 lines.
        int lineCount = DrawUtil.measureWidth(text) / innerWidth + 1;

        // An exact multiple needs no extra line, so 360 px gives 3 and then 2; a text of zero
        // width ends at 0 lines and a 20 px panel.
        if (DrawUtil.measureWidth(text) % innerWidth == 0) {
            lineCount--;
        }

        int panelX = centerX - (width >> 1);
        int panelHeight = lineCount * DrawUtil.lineHeight + 20;
        int panelY = centerY - (panelHeight >> 1);

        // A single line is centred across the whole box, so width 200 and text 120 give panelX +
        // 40; longer text starts 10 px in.
        int textX = lineCount == 1
                ? panelX + (width - DrawUtil.measureWidth(text) >> 1)
                : panelX + 10;

        int textY = panelY + 10;

        drawPlainPanel(g, panelX, panelY, width, panelHeight);
        DrawUtil.drawText(g, text, textX, textY, innerWidth, panelHeight, textColor, 1, 0);
    }

    /* ---------------- List Drawing ---------------- */

    public final int drawItemList(Graphics g, TextLayout[] items, int centerX, int centerY, int width, int textColor, int extraHeight) {
        int itemCount = items.length;
        // The panel is 20 px wider than the given width, so its left edge lies 10 px left of a
        // width-wide box centred on centerX.
        int panelX = centerX - 10 - (width >> 1);
        // Each item takes one TextLayout line height plus 2 px, with 10 px padding above and
        // below: 3 items at height 14 give 68.
        int panelHeight = itemCount * (TextLayout.getLineHeight() + 2) + 20;
        int panelY = centerY - 10 - (panelHeight >> 1);

        // extraHeight only lengthens the drawn panel downward; it moves neither the centring nor
        // the text.
        drawPlainPanel(g, panelX, panelY, width + 20, panelHeight + extraHeight);
        int textY = panelY + 10;

        for (int i = 0; i < itemCount; i++) {
            items[i].drawLines(g, panelX + 10, textY, textColor);
            textY += TextLayout.getLineHeight() + 2;
        }

        // Returns the y just below the last item, where the caller can go on drawing.
        return textY;
    }

    /* ---------------- Core Frame Renderer ---------------- */

    private final void drawFramedPanel(
            Graphics g,
            int x, int y, int width, int height,
            int fillColor,
            Image texture,
            Image cornerImage,
            boolean drawTopLeftCorner, boolean drawTopRightCorner, boolean drawBottomLeftCorner, boolean drawBottomRightCorner,
            Image topEdge, Image bottomEdge, Image leftEdge, Image rightEdge
    ) {
        // repeatX and repeatY are shared by the steps below; the left-edge tile count left in
        // repeatY is reused when the right edge falls back to the left image.
        int repeatX = 0;
        int repeatY = 0;

        int innerX = x + 2;
        int innerY = y + 2;
        int innerWidth = width - 4;
        int innerHeight = height - 4;

        // The background is clipped 2 px inside every side, so it does not show past the frame
        // edges.
        g.setClip(innerX, innerY, innerWidth, innerHeight);

        if (texture != null) {
            // One extra tile covers the remainder: width 100 with a 32 px texture gives 4 tiles,
            // drawn from x rather than innerX.
            repeatX = width / texture.getWidth() + 1;
            repeatY = height / texture.getHeight() + 1;

            for (int i = 0; i < repeatX; i++) {
                for (int j = 0; j < repeatY; j++) {
                    g.drawImage(texture,
                            innerX - 2 + i * texture.getWidth(),
                            innerY - 2 + j * texture.getHeight(),
                            0);
                }
            }
        } else if (fillColor != -1) {
            // Reached only without a texture; a fillColor of -1 leaves the background unpainted.
            g.setColor(fillColor);
            g.fillRect(innerX - 2, innerY - 2, width, height);
        }

        /* Top and bottom edges */
        g.setClip(innerX, y, innerWidth, height);
        int count;

        // The clip now spans the full height but only the inner horizontal range, so the top and
        // bottom edges stop 2 px short of each side.
        if (topEdge != null) {
            // An edge at least as wide as the panel is drawn once and centred, with its overhang
            // cut by the clip; a narrower one is tiled from x.
            if (topEdge.getWidth() >= width) {
                g.drawImage(topEdge, x - (topEdge.getWidth() - width) / 2, y, 0);
            } else {
                repeatX = width / topEdge.getWidth() + 1;

                for (int i = 0; i < repeatX; i++) {
                    g.drawImage(topEdge, x + i * topEdge.getWidth(), y, 0);
                }
            }
        }

        if (bottomEdge != null) {
            if (bottomEdge.getWidth() >= width) {
                g.drawImage(bottomEdge, x - (bottomEdge.getWidth() - width) / 2, y + height - bottomEdge.getHeight(), 0);
            } else {
                repeatX = width / bottomEdge.getWidth() + 1;

                for (int i = 0; i < repeatX; i++) {
                    g.drawImage(bottomEdge, x + i * bottomEdge.getWidth(), y + height - bottomEdge.getHeight(), 0);
                }
            }
        } else if (topEdge != null) {
            // With no bottom image the top image is reused, aligned to the panel's bottom by its
            // own height.
            if (topEdge.getWidth() >= width) {
                g.drawImage(topEdge, x - (topEdge.getWidth() - width) / 2, y + height - topEdge.getHeight(), 0);
            } else {
                repeatX = width / topEdge.getWidth() + 1;

                for (int i = 0; i < repeatX; i++) {
                    g.drawImage(topEdge, x + i * topEdge.getWidth(), y + height - topEdge.getHeight(), 0);
                }
            }
        }

        /* Left and right edges */
        g.setClip(x, y + 2, width, height - 4);

        // Left and right edges are tiled down the full height, clipped to start 2 px below the top
        // and end 2 px above the bottom.
        if (leftEdge != null) {
            repeatY = height / leftEdge.getHeight() + 1;

            for (int i = 0; i < repeatY; i++) {
                g.drawImage(leftEdge, x, y + i * leftEdge.getHeight(), 0);
            }
        }

        if (rightEdge != null) {
            count = height / rightEdge.getHeight() + 1;

            for (int i = 0; i < count; i++) {
                // The right edge is placed flush with the panel's right side by subtracting its
                // own width.
                g.drawImage(rightEdge, x - rightEdge.getWidth() + width, y + i * rightEdge.getHeight(), 0);
            }
        } else if (leftEdge != null) {
            // Without a right image the left image is drawn at the right side, reusing the left
            // tile count in repeatY.
            for (int i = 0; i < repeatY; i++) {
                g.drawImage(leftEdge, x - leftEdge.getWidth() + width, y + i * leftEdge.getHeight(), 0);
            }
        }

        /* Corners */
        g.setClip(x, y, width, height);

        if (cornerImage != null) {
            // The corner image is treated as four equal cells side by side, so each corner is a
            // quarter of its width and its full height.
            int cornerWidth = cornerImage.getWidth() >> 2;
            int cornerHeight = cornerImage.getHeight();

            if (drawTopLeftCorner) {
                // Selectors passed to drawFrame: 1 for top left, 3 for bottom left, 0 for top
                // right and 2 for bottom right.
                DrawUtil.drawFrame(g, cornerImage, x, y, cornerWidth, cornerHeight, 1, 1);
            }
            if (drawBottomLeftCorner) {
                DrawUtil.drawFrame(g, cornerImage, x, y + height - cornerHeight, cornerWidth, cornerHeight, 3, 1);
            }
            if (drawTopRightCorner) {
                DrawUtil.drawFrame(g, cornerImage, x + width - cornerWidth, y, cornerWidth, cornerHeight, 0, 1);
            }
            if (drawBottomRightCorner) {
                DrawUtil.drawFrame(g, cornerImage, x + width - cornerWidth, y + height - cornerHeight, cornerWidth, cornerHeight, 2, 1);
            }
        }

        // The clip is reset to a fixed 0,0,240,320 rectangle, not to whatever clip the caller had
        // set.
        g.setClip(0, 0, 240, 320);
    }

    /* ---------------- Menu Drawing ---------------- */

    public final void drawOptionMenu(
            Graphics g,
            String title,
            String[] options,
            int centerX, int centerY,
            int textColor,
            int selectedIndex
    ) {
        int x = 0;
        int y = 0;
        int maxWidth = 0;

        for (int i = 0; i < options.length; i++) {
            // The widest option is measured with the Graphics' current font, while the centring
            // below measures with DrawUtil.font.
            int currentWidth = g.getFont().stringWidth(options[i]);

            if (maxWidth < currentWidth) {
                maxWidth = currentWidth;
            }
        }

        // 10 px padding goes on each side of the widest option; each row is one line height plus 4
        // px, with 4 px more under the list, so 3 rows at height 14 give rows of 18 and 58 in all.
        int itemAreaWidth = maxWidth + 20;
        int itemAreaHeight = DrawUtil.lineHeight + 4;
        int itemAreaTotalHeight = itemAreaHeight * options.length + 4;

        x = centerX - (itemAreaWidth >> 1);
        y = centerY - (itemAreaTotalHeight >> 1);

        // A title gets its own one-row panel directly above the options panel, so the pair reaches
        // one row above the centred list.
        if (title != null) {
            drawHighlightPanel(g, x, y - itemAreaHeight, itemAreaWidth, itemAreaHeight);
            // The title uses the same colour as the selected option.
            g.setColor(16763904);
            g.drawString(
                    title,
                    x + (itemAreaWidth - DrawUtil.font.stringWidth(title)) / 2,
                    y - itemAreaHeight + 4,
                    0
            );
        }

        drawHighlightPanel(g, x, y, itemAreaWidth, itemAreaTotalHeight);
        // Text begins 4 px below the panel's top, then steps down one row per option.
        y += 4;

        for (int i = 0; i < options.length; i++) {
            int textCenterX = x + (itemAreaWidth - DrawUtil.font.stringWidth(options[i])) / 2;

            // Only the option at selectedIndex is drawn in the highlight colour; an index outside
            // the array highlights none.
            if (selectedIndex == i) {
                g.setColor(16763904);
            } else {
                g.setColor(textColor);
            }

            g.drawString(options[i], textCenterX, y, 0);
            y += itemAreaHeight;
        }
    }

    public final void drawItemPage(
            Graphics g,
            TextLayout[] lines,
            int startX,
            int startY,
            int pageIndex,
            int itemsPerPage
    ) {
        int y = startY;

        // Page p starts at item p * itemsPerPage and stops early at the array's end: 2 per page on
        // page 3 draws items 6 and 7 if they exist.
        for (int i = 0; i < itemsPerPage && (itemsPerPage * pageIndex + i) < lines.length; i++) {
            lines[itemsPerPage * pageIndex + i].drawAllLines(g, startX, y);
            // Rows are spaced by DrawUtil.lineHeight, however many lines drawAllLines produced.
            y += DrawUtil.lineHeight;
        }
    }

    public final void drawListPanel(
            Graphics g,
            TextLayout[] lines,
            int x, int y,
            int width, int height,
            int pageIndex,
            Image headerIcon,
            boolean isLeftAligned
    ) {
        // The icon sits above the panel's top edge, overlapping it by 1 px when left-aligned or 2
        // px when right-aligned.
        if (headerIcon != null) {
            if (isLeftAligned) {
                g.drawImage(headerIcon, x, y - headerIcon.getHeight() + 1, 0);
            } else {
                g.drawImage(headerIcon,
                        x + width - headerIcon.getWidth(),
                        y - headerIcon.getHeight() + 2,
                        0);
            }
        }

        drawPanel(g, x, y, width, height);
        // Text starts 15 px in and 9 px down, paged by the static visibleRows.
        drawItemPage(g, lines, x + 15, y + 9, pageIndex, visibleRows);
        drawCount++;
    }

    /* ---------------- Utility ---------------- */

    public static final void tileImageInRect(
            Graphics g,
            Image image,
            int x,
            int y,
            int width,
            int height
    ) {
        // A null image draws nothing and leaves the clip untouched.
        if (image == null) {
            return;
        }

        g.setClip(x, y, width, height);

        // One more tile than fits is drawn in each direction, and the clip cuts them back to the
        // rectangle.
        int repeatX = width / image.getWidth() + 1;
        int repeatY = height / image.getHeight() + 1;

        for (int i = 0; i < repeatX; i++) {
            for (int j = 0; j < repeatY; j++) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each tile hangs from its top-left
                // corner.
                g.drawImage(image,
                        x + i * image.getWidth(),
                        y + j * image.getHeight(),
                        20);
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    public final TextLayout[] createMenuItems(int width, String label, Image itemImage) {
        // The label is wrapped as a one-entry array at the given width, using DrawUtil's character
        // width and text colour.
        return TextLayout.splitByChars(
                new String[]{label},
                width,
                DrawUtil.fontWidth,
                0,
                0,
                DrawUtil.textColor
        );
    }
}
