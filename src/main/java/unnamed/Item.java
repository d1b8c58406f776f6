package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A pick-up lying on the map: an enemy's drop, a chest's content or one a script drops. It is
 * launched with speedX/speedY, falls onto the floor and is then picked up by touching it
 * (GameWorld.drawItems), which gives its LevelDef's buffs and goods. Sprite: action 0, looped.
 */
public final class Item extends TileMover {

    public int id = -1;// script id (dropItem, hideItem); -1 for drops
    public int count;// how many times the pick-up gives its goods
    public int speedX, speedY;// px per tick, set before the item is placed
    public LevelDef data;
    private byte state;

    public Item(LevelDef data, GameWorld world) {
        super(createBody(data, world), world);
        this.data = data;
        // The item flies on its own (initState): TileMover's gravity and wall checks stay off.
        frozen = true;
        enabled = false;
        setState((byte) 0);
    }

    private static ActionObject createBody(LevelDef data, GameWorld world) {
        ActionObject action = new ActionObject();
        action.setSprite(world.loadSprite(data.spriteFile, data.imageFile, true), 0);
        action.playMode = 1;
        return action;
    }

    /**
     * One item per row {LevelDef id, count}.
     */
    public static final Item[] fromEntries(int[][] rows, GameWorld world) {
        Item[] items = new Item[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Kind 1 looks the id up in the LevelDef table. Each row needs at least two ints.
            items[i] = new Item((LevelDef) GameScreen.resourceLoader.findDef(rows[i][0], 1), world);
            items[i].count = rows[i][1];
        }
        return items;
    }

    /**
     * 0 flying, 1 lying (can be picked up), 4 picked up (gone). actionState doubles as the
     * pick-up flag, because GameWorld asks TileMover.isActive().
     */
    public final void setState(byte state) {
        this.state = state;
        switch (state) {
            case 0:
                actionState = 0;
                break;
            case 1:
                actionState = 1;
                break;
            case 4:
                actionState = 0;
                body.visible = false;
                // Hides the body and removes the item from the world. No state here brings it
                // back.
                world.removeItem(this);
                break;
        }
    }

    private final boolean isSolid(int row, int column) {
        // Cells outside the map count as empty, so an item leaving the map falls without landing.
        return !world.renderer.isOutside(row, column) && world.renderer.hasFloor(row, column);
    }

    /**
     * While flying: moves by its speed and gains 1 px/tick of fall speed. A solid cell ahead stops
     * the sideways move; falling onto a solid cell lands it with its feet at the centre of the cell
     * above (as TileMover.snapToTileY).
     */
    public final void initState() {
        if (state != 0) {
            return;
        }
        int x = getX() + speedX;
        int y = getY() + speedY;
        // The sideways check uses the current row and the new column, at 16 px per cell.
        if (isSolid(getY() / 16, x / 16)) {
            x = getX();
            speedX = 0;
        }
        // A rising item never lands; it only starts checking once speedY is zero or more.
        if (speedY >= 0) {
            // Checks every row crossed this tick, so a fast fall cannot pass through a thin floor.
            for (int row = getY() / 16 + 1; row <= y / 16 + 1; row++) {
                // Example: a solid cell in row 5 puts the feet at (5 - 1) * 16 + 8 = 72.
                if (isSolid(row, x / 16) && y >= (row - 1) * 16 + 8) {
                    moveTo(x, (row - 1) * 16 + 8, false);
                    setState((byte) 1);
                    return;
                }
            }
        }
        // Gravity is added after the target is computed, so it takes effect on the next tick.
        speedY++;
        moveTo(x, y, false);
    }

    public final void paint(Graphics g, int x, int y) {
        if (!suspended) {
            body.paint(g, x, y);
        }
    }

    public final void onMoveEnd(boolean invokeCallbacks) {
    }

    public final void onStop(boolean grounded) {
    }

    public final void onTurn() {
    }

    public final void onHitWall() {
    }
}
