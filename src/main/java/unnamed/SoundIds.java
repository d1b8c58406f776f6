package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A quick-use button of the HUD. An item button (HP or MP potion) shows the icon and the owned
 * count of its item and uses one; a skill button shows a darling skill on a frame and casts it.
 * The button answers the key of its slot (hit) and a tap (onPress).
 */
public class SoundIds implements Drawable {
    // Slot names and key codes: slot 0 the HP potion (*), slot 1 the MP potion (#), and the skill
    // buttons take slots from the end (key 0 first).
    public static String[] slotNames = {"*", "#", "0"};
    /**
     * Indexed by slot, so setSlot must be given 0, 1 or 2 before hit runs, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] slotKeys = {12, 11, 1};
    public BaseRecord target;
    public boolean itemButton;
    private GameWorld world;
    private Image icons;
    private Image digits;
    private Image frame;
    private int slot;
    private int x;
    private int y;
    private int width;
    private int height;

    public SoundIds(GameWorld world, Image icons, Image digits, Image frame) {
        this.world = world;
        this.icons = icons;
        this.digits = digits;
        this.frame = frame;
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics g) {
        if (this.frame != null) {
            g.drawImage(this.frame, this.x + this.width / 2, this.y + this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.target == null) {
            return;
        }
        // Icons are 24x24 cells of the icon sheet, centred in the button.
        if (this.target.slot >= 0) {
            // A negative target.slot draws no icon; an item button still draws its count.
            DrawUtil.drawFrameTransformed(g, this.icons, this.x + (this.width - 24) / 2, this.y + (this.height - 24) / 2, 24, 24, 0, this.target.slot, 0);
        }
        if (this.itemButton) {
            // The count sits in the bottom right corner; the digit strip has 10 cells.
            int cellWidth = this.digits.getWidth() / 10;
            // Right-aligned with a 1 px margin: with a 100 px strip each digit is 10 px, so a
            // count of 25 starts 21 px left of the right edge.
            DrawUtil.drawNumber(g, this.digits, this.target.count, this.x + this.width - cellWidth * Integer.toString(this.target.count).length() - 1, this.y + this.height - this.digits.getHeight() - 1, 10);
        }
    }

    /**
     * Uses the button when keyCode is the key of its slot; true means the key was taken.
     */
    public final boolean hit(int keyCode) {
        if (keyCode != slotKeys[this.slot]) {
            return false;
        }
        this.use();
        return true;
    }

    private void use() {
        // With no target, hit still reports the key as taken, but nothing is used.
        if (this.target == null) {
            return;
        }
        if (this.itemButton) {
            // Item buttons must hold an EntityData target, or this cast throws ClassCastException.
            this.world.useItem((EntityData)this.target, false);
        } else {
            this.world.player.useSkill(this.target.id);
        }
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean isEnabled() {
        return this.world.canInteract();
    }

    /**
     * A tap uses this button itself, also when a later skill button shares a slot key.
     */
    public final boolean onPress() {
        // Neither the slot key nor isEnabled is checked here.
        this.use();
        return true;
    }

    public final void onRelease() {
    }
}
