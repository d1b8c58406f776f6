/*
 * Reveals TextLayout items one at a time in a window that grows to maxVisible rows and then
 * scrolls by moving topIndex. init builds the items and resets the state. render is called once
 * per frame and both draws and advances the animation. Once the last item is shown, finished is
 * set and pauseTimer drops by one each frame. Modes 2 and 3 need setFadeColors after init and
 * before the first render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Reveals wrapped text lines over frames. Mode 0 types characters, mode 1 shows whole lines, and
 * modes 2 and 3 fade each line through fadeColors.
 */
public final class ScrollList {
   /**
    * A frameDelay of d allows one step every d + 2 frames, because tick++ > d passes only once
    * tick reaches d + 1, after which tick is reset to 0. A value of 1 gives a step every third
    * frame.
    */
   private int frameDelay = 1;
   private TextLayout[] items;
   private int[] fadeSteps;
   private int[] fadeColors;
   private int topIndex;
   private int visibleCount;
   private int maxVisible;
   private int charsShown;
   private int tick = 0;
   private int pauseFrames = 8;
   private int pauseTimer;
   private int originX;
   private int originY;
   private int mode;
   private boolean finished;

   private final void setup(int x, int y, int width, int height, int lineLength, int mode) {
      this.originX = x;
      this.originY = y;
      this.topIndex = 0;
      // visibleCount 1 and charsShown 1 show the first item, with one character, on the first
      // frame.
      this.charsShown = 1;
      this.visibleCount = 1;
      this.tick = 0;
      // Each item takes the line height plus 5 pixels. Height 100 with a line height of 15 fits
      // 100 / 20 = 5 items, and any remainder is dropped.
      this.maxVisible = height / (TextLayout.getLineHeight() + 5);
      this.finished = false;
      this.pauseTimer = 0;
      this.setMode(mode);
   }

   public final void init(int x, int y, int width, int height, String[] lines, int lineLength, int mode) {
      // setup calls setMode, which sets the timings for modes 0 to 3. Any other mode keeps the
      // previous timings, and render draws nothing for it.
      this.items = TextLayout.splitByChars(lines, width, lineLength, 2, 3, DrawUtil.textColor);
      this.setup(x, y, width, height, lineLength, mode);
   }

   public final void render(Graphics graphics) {
      switch(this.mode) {
      case 0:
         this.drawScrollDown(graphics);
         return;
      case 1:
         this.drawFixedScroll(graphics);
         return;
      case 2:
      case 3:
         this.drawScrollLoop(graphics);
      default:
      }
   }

   private final void drawScrollDown(Graphics graphics) {
      boolean lineDone = false;
      int y = this.originY;

      // Every visible item except the newest is drawn whole. The newest, at topIndex +
      // visibleCount - 1, is drawn only up to charsShown, and a true result from that draw marks
      // it complete.
      for(int index = this.topIndex; index < this.topIndex + this.visibleCount - 1; ++index) {
         this.items[index].drawAllLines(graphics, this.originX, y);
         y += TextLayout.getLineHeight() + 5;
      }

      if(this.items[this.topIndex + this.visibleCount - 1].drawLinesUpTo(graphics, this.originX, y, this.charsShown)) {
         lineDone = true;
      }

      if(this.finished) {
         --this.pauseTimer;
      } else if(this.tick++ > this.frameDelay) {
         if(lineDone) {
            // This is true when the newest item is the last one. With 4 items, topIndex 1 and
            // visibleCount 3 give 4 > 3, so the reveal ends.
            if(this.topIndex + this.visibleCount > this.items.length - 1) {
               this.pauseTimer = this.pauseFrames;
               this.finished = true;
               return;
            }

            if(this.visibleCount < this.maxVisible) {
               ++this.visibleCount;
            } else {
               ++this.topIndex;
            }

            // The item that has just come into view starts typing from zero characters.
            this.charsShown = 0;
         } else {
            ++this.charsShown;
         }

         this.tick = 0;
      }
   }

   /**
    * Every visible line advances along fadeColors on its own. A new line is added only after
    * the newest line reaches the end of the path.
    */
   private final void drawScrollLoop(Graphics graphics) {
      int y = this.originY;
      boolean lastDone = false;

      // fadeSteps is indexed by item, not by row, so an item keeps its fade progress as the window
      // scrolls.
      for(int index = this.topIndex; index < this.topIndex + this.visibleCount; ++index) {
         // setFadeColors must be called first, because fadeSteps and fadeColors are null until it
         // runs.
         this.items[index].drawLines(graphics, this.originX, y, this.fadeColors[this.fadeSteps[index]]);
         if(this.fadeSteps[index] < this.fadeColors.length - 1) {
            ++this.fadeSteps[index];
         } else if(index == this.topIndex + this.visibleCount - 1) {
            lastDone = true;
         }

         y += TextLayout.getLineHeight() + 5;
      }

      if(this.finished) {
         --this.pauseTimer;
      } else {
         if(lastDone) {
            // tick counts only while lastDone holds, so the frameDelay wait starts after the
            // newest fade ends.
            if(this.tick++ > this.frameDelay) {
               if(this.topIndex + this.visibleCount > this.items.length - 1) {
                  // This mode and drawFixedScroll pause for a fixed 8 frames instead of
                  // pauseFrames.
                  this.pauseTimer = 8;
                  this.finished = true;
                  return;
               }

               if(this.visibleCount < this.maxVisible) {
                  ++this.visibleCount;
               } else {
                  ++this.topIndex;
               }

               this.tick = 0;
            }

         }
      }
   }

   /**
    * Every item is drawn whole, so mode 1 times only when lines arrive, using the same end test
    * and window growth as drawScrollDown.
    */
   private final void drawFixedScroll(Graphics graphics) {
      int y = this.originY;

      for(int index = this.topIndex; index < this.topIndex + this.visibleCount - 1; ++index) {
         this.items[index].drawAllLines(graphics, this.originX, y);
         y += TextLayout.getLineHeight() + 5;
      }

      this.items[this.topIndex + this.visibleCount - 1].drawAllLines(graphics, this.originX, y);
      if(this.finished) {
         --this.pauseTimer;
      } else if(this.tick++ > this.frameDelay) {
         if(this.topIndex + this.visibleCount > this.items.length - 1) {
            this.pauseTimer = 8;
            this.finished = true;
            return;
         }

         if(this.visibleCount < this.maxVisible) {
            ++this.visibleCount;
         } else {
            ++this.topIndex;
         }

         this.tick = 0;
      }
   }

   /**
    * items is null after this, so init must run again before render.
    */
   public final void stop() {
      this.items = null;
      this.finished = true;
   }

   /**
    * Creating fadeSteps requires items, so this must follow init().
    */
   public final void setFadeColors(int steps, int from, int to, boolean bounce) {
      // fadeSteps gets one zeroed counter per item, so calling this again restarts every fade.
      this.fadeSteps = new int[this.items.length];
      if(bounce) {
         // the path followed by its reverse
         int[] path = DrawUtil.buildColorFade(from, to, steps);
         int length = path.length;
         // A path a, b, c becomes a, b, c, c, b, a. A line ends on the from color, and the to
         // color is shown for two frames.
         this.fadeColors = new int[length * 2];

         for(int i = 0; i < length; ++i) {
            this.fadeColors[i] = path[i];
            this.fadeColors[i + length] = path[length - i - 1];
         }

      } else {
         this.fadeColors = DrawUtil.buildColorFade(from, to, steps);
      }
   }

   /**
    * Mode 0 steps every 3 frames and pauses 8. Modes 1 to 3 step every 18 frames and pause 16.
    */
   public final void setMode(int mode) {
      this.mode = mode;
      switch(mode) {
      case 0:
         this.frameDelay = 1;
         this.pauseFrames = 8;
         return;
      case 1:
      case 2:
      case 3:
         this.frameDelay = 16;
         this.pauseFrames = 16;
      default:
      }
   }
}
