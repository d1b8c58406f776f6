/*
 * Drives a three-state tile object whose state is tied to one flag in GameScreen.switches. States
 * 0 and 1 stay put, while state 2 plays an action: its frame events lay out the items, and its end
 * sets the flag and settles in state 1. The constructor reads the flag first, so an object whose
 * flag is already set starts in state 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen extends TileMover implements GameListener {

    public Item[] items;

    private int state;

    public DialogScreen(Widget body, GameWorld world, int switchIndex) {
        super(body, world);
        frozen = true;
        enabled = false;
        // The body reports its action and frame events back to this object through the
        // GameListener methods below.
        this.body.listener = this;
        // Switch numbers are 1-based, so switchIndex 3 uses switches[2]; a switchIndex of 0 or
        // less gives a negative value, and no flag is then read or written.
        flags = switchIndex - 1;
        if (flags >= 0 && GameScreen.switches[flags]) {
            setState(1);
        } else {
            setState(0);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (!suspended) {
            body.paint(g, x, y);
        }
    }

    public final void onMoveEnd(boolean interrupted) {
    }

    public final void onStop(boolean interrupted) {
    }

    public final void onTurn() {
    }

    public final void onHitWall() {
    }

    public final void onActionEnd() {
        // Only state 2 (opening) responds to the end of its action; it records the switch and
        // then moves to state 1, so the chest opens once.
        if (state == 2) {
            if (flags >= 0) {
                GameScreen.switches[flags] = true;
            }
            setState(1);
        }
    }

    public final void initState() {
    }

    /**
     * Item positions are the event's offsets added to this object's position, applied only in
     * state 2.
     */
    public final void onFrameEvent(int type, int dx, int dy) {
        if (state == 2) {
            world.layoutItems(items, dx + getX(), dy + getY());
        }
    }

    public final boolean isInitialState() {
        return state == 0;
    }

    /**
     * States map to actions out of order: state 0 plays action 0, state 1 plays action 2 and state
     * 2 plays action 1.
     */
    public final void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                setAction(0);
                return;
            case 1:
                setAction(2);
                return;
            case 2:
                setAction(1);
                break;
        }
    }
}
