/*
 * Shows a paged dialogue message across the bottom of a 240 by 320 screen, with an optional
 * portrait and a title box. load splits the content into segments and returns to page 0, render
 * draws the current page each frame, and handleKey moves through pages. Past the last page it
 * frees the content and calls endTalk on the owning GameScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
   private int state;
   private String title;
   private Image image;
   private boolean mirrored;
   private TextLayout[] segments;
   private int page;
   private int pageCount;
   private static SpriteSheet numberSprite = new SpriteSheet("/res/map/num.sprite","/res/map/num.png");
   private GameScreen owner;

   public MessageBox(GameScreen owner) {
      this.owner = owner;
   }

   public final void load(String content, String imageName, String title) {
      // "n" means the message has no portrait image
      if(!imageName.equals("n")) {
         this.image = GameScreen.loadMapImage(imageName);
         // When isHeadUnlocked is false, mirrored puts the portrait at the left edge and the title
         // box at the right.
         this.mirrored = !GameScreen.isHeadUnlocked(imageName);
      }

      this.segments = GameScreen.transitionEffects.createMenuItems(PanelRenderer.textWidth, content, this.image);
      this.title = title;
      // pageCount is the number of pages of segments that fit in PanelRenderer.visibleRows rows.
      this.pageCount = DrawUtil.divideRoundUp(this.segments.length, PanelRenderer.visibleRows);
      this.page = 0;
   }

   private final void clear() {
      this.segments = null;
      this.image = null;
      this.title = null;
      System.gc();
   }

   public final void handleKey(int key) {
      switch(key) {
      // Key 19 advances one page. With pageCount 2, the first press shows page 1 and the second
      // clears the box and ends the talk. Other keys are ignored.
      case 19:
         ++this.page;
         if(this.page >= this.pageCount) {
            this.clear();
            this.owner.endTalk();
            return;
         }
      default:
      }
   }

   public final void render(Graphics graphics) {
      switch(this.state) {
      case 0:
         this.drawScreen(graphics);
      default:
      }
   }

   private final void drawTextBox(Graphics graphics, boolean leftSide) {
      if(this.title != null) {
         // The title gets 10 pixels of padding on each side and 5 above and below, and the bottom
         // of the box meets the top of the list panel.
         int width = DrawUtil.font.stringWidth(this.title) + 20;
         int height = DrawUtil.font.getHeight() + 10;
         int y = 320 - PanelRenderer.listHeight - height;
         int x = leftSide?0:240 - width;
         GameScreen.transitionEffects.drawPlainPanel(graphics, x, y, width, height);
         graphics.setColor(DrawUtil.textColor);
         graphics.drawString(this.title, x + 10, y + 5, 0);
      }
   }

   private final void drawScreen(Graphics graphics) {
      // The list panel is drawn first so that the title box and portrait paint over it.
      GameScreen.transitionEffects.drawListPanel(graphics, this.segments, 0, 320 - PanelRenderer.listHeight, 240, PanelRenderer.listHeight, this.page, this.image, this.mirrored);
      this.drawTextBox(graphics, !this.mirrored);
      if(this.image != null) {
         graphics.drawImage(this.image, this.mirrored?0:240 - this.image.getWidth(), 320 - PanelRenderer.listHeight - this.image.getHeight(), 0);
      }

      // The number sprite is drawn at frame 5, 7 pixels below the panel top, and then reset.
      numberSprite.setFrame(5);
      numberSprite.paint(graphics, 120, 320 - PanelRenderer.listHeight + 7);
      numberSprite.reset();
   }
}
