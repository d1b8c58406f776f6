/*
 * Moves a map actor over a grid of 16 px tiles, keeping its pixel position in a Widget body and
 * deriving tileX and tileY from it. Each update records the start position and lets the subclass
 * prepare through initState. It then applies a gravity and drift step through moveTo, runs tryMove
 * for wall and map-edge checks, and reports any net move to the listener and, when registered, to
 * the world renderer. moveTo and findFloorRow ask world.renderer's isOutside and hasFloor about
 * cells, to undo moves into solid tiles and to land the mover on the row above a floor. Subclasses
 * supply painting and the reactions onTurn, onStop, onMoveEnd and onHitWall.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TileMover {
    /** The widget body holding this mover's position. */
    public Widget body;

    /** Optional input handler attached to this mover. */
    public InputHandler listener;

    /** Facing, 2 left or 3 right, forwarded to the listener when it changes. */
    public byte facing = 3;

    /** Owning world reference. */
    public GameWorld world;

    /** Callback bridge for movement feedback and edge events. */
    public Callback effects;

    public Dialogue dialogue;

    public int jumpSpeedY = -40;

    public int jumpSpeedX = 10;

    public int friction = 1;

    /** Gravity acceleration applied when falling. */
    public int acceleration = 4;

    /** Current tile column of the mover. */
    public int tileX;

    /** Current tile row of the mover. */
    public int tileY;

    /** Row limit checked before floor detection; -1 when unset. */
    public int landingRow = -1;

    /** Current falling velocity in pixels per update. */
    public int velocity;

    /** Horizontal step applied on each update. */
    public int baseOffset;

    public boolean visible = true;

    /** Whether edge and floor collisions are handled. */
    public boolean enabled = true;

    /** Whether leaving the screen bounds calls onHitWall instead of clamping. */
    public boolean blocked;

    /** Set when no floor was found below the mover. */
    public boolean airborne;

    /** Set when the last move hit the left side. */
    public boolean hitLeftWall;

    /** Set when the last move hit the right side. */
    public boolean hitRightWall;

    /** Whether tickIfActive skips refreshing the body. */
    public boolean suspended;

    public boolean sliding;

    /** Whether gravity and regular movement are frozen. */
    public boolean frozen;

    /** Whether position changes are reported to the world renderer. */
    public boolean registered;

    /** Remaining frames of blinking. */
    public int flashTimer;

    /** Current action state. */
    public byte actionState;

    public int walkSpeed;
    public int flags;
    /**
     * Position at the start of the current update; update passes it to tryMove so a wall hit can
     * restore it.
     */
    public int lastX;
    public int lastY;
    /**
     * When set, animOffsetX and animOffsetY are added to each gravity step, and they are the only
     * motion applied while frozen.
     */
    public boolean animated;
    /**
     * Toggled by paintIfVisible while flashTimer runs; a hidden frame skips paint.
     */
    public boolean flashHidden;
    public int animOffsetX;
    public int animOffsetY;

    public TileMover(Widget body, GameWorld world) {
        this.body = body;
        this.world = world;
        // Replaces the field's initial 4, so each mover starts with an acceleration of 3.
        acceleration = 3;
    }

    public final void setPriority(byte value) {
        // Writes the body's draw priority, not the actionState field.
        body.priority = value;
    }

    public static final boolean isOverlappingMoving(TileMover sourceActor, TileMover targetActor) {
        // The source's attack box (getAttackX, getAttackY, getAttackWidth, getAttackHeight) is tested against
        // the target's body box; an attack box of width 0 or less never overlaps.
        if (sourceActor.body.getAttackWidth() > 0) {
            return DrawUtil.overlaps(
                    sourceActor.body.getAttackX(),
                    sourceActor.body.getAttackY(),
                    sourceActor.body.getAttackWidth(),
                    sourceActor.body.getAttackHeight(),
                    targetActor.body.getLeft(),
                    targetActor.body.getTop(),
                    targetActor.body.getWidth(),
                    targetActor.body.getHeight()
            );
        }

        return false;
    }

    public static final boolean isOverlappingNow(TileMover sourceActor, TileMover targetActor) {
        // Plain body-against-body overlap that ignores attack boxes.
        return DrawUtil.overlaps(
                sourceActor.body.getLeft(),
                sourceActor.body.getTop(),
                sourceActor.body.getWidth(),
                sourceActor.body.getHeight(),
                targetActor.body.getLeft(),
                targetActor.body.getTop(),
                targetActor.body.getWidth(),
                targetActor.body.getHeight()
        );
    }

    public final boolean isActive() {
        // Any non-zero actionState counts as active; markBlocked only starts state 2 for a mover
        // in state 0.
        return actionState != 0;
    }

    public final void moveBy(int deltaX, int deltaY) {
        // A zero delta does nothing, so no collision callbacks or landing checks run; moveBy
        // always passes true for collisions.
        if ((deltaX != 0) || (deltaY != 0)) {
            moveTo(body.x + deltaX, body.y + deltaY, true);
        }
    }

    public final void moveByChecked(int deltaX, int deltaY, boolean invokeCollision) {
        if ((deltaX != 0) || (deltaY != 0)) {
            moveTo(body.x + deltaX, body.y + deltaY, invokeCollision);
        }
    }

    public final void moveTo(int targetX, int targetY, boolean invokeCollision) {
        // Saved before the move so that a step into a solid tile can restore the old x.
        int previousX = getX();

        body.x = targetX;
        body.y = targetY;

        // Positions within 8 px of either side are pulled back to the first or last column centre;
        // a blocked mover is not, so that tryMove sees it leave the map and calls onHitWall.
        if (!blocked && isAtLeftEdge()) {
            body.x = tileCenterAfter(-1);
        } else if (!blocked && isAtRightEdge()) {
            body.x = tileCenterBefore(world.renderer.columns);
        }

        // Tile indices come from integer division: x 37 gives column 2 and y 72 gives row 4.
        tileY = getY() / 16;
        tileX = getX() / 16;

        // With no landingRow set, entering a solid cell undoes only the horizontal part of the
        // move; the new y is kept and tileX is recomputed from the restored x.
        if ((landingRow == -1)
                && enabled
                && !world.renderer.isOutside(tileY, tileX)
                && world.renderer.hasFloor(tileY, tileX)) {
            body.x = previousX;

            if (invokeCollision && (effects != null)) {
                effects.onSelect(0);
            }

            onTurn();
            tileX = getX() / 16;
        }

        // The floor search uses the tile row just computed, before any landing adjustment.
        int floorTileY = findFloorRow();
        airborne = floorTileY == -1;

        // onCancel fires on every collision-checked move that finds no floor, not only on the
        // first one.
        if (invokeCollision && airborne && (effects != null)) {
            effects.onCancel();
        }

        // While the mover is above a landingRow whose cell is open, the landing step is skipped
        // and it keeps falling towards that row.
        if ((landingRow != -1)
                && (tileY < landingRow)
                && !world.renderer.isOutside(landingRow, tileX)
                && !world.renderer.hasFloor(landingRow, tileX)) {
            return;
        }

        // Landing needs action state 3 or 2, no upward speed and a floor found; the mover then
        // enters state 5 with its foot snapped to the row above the floor.
        if (invokeCollision
                && !frozen
                && enabled
                && ((actionState == 3) || (actionState == 2))
                && (velocity >= 0)
                && !airborne) {
            actionState = 5;
            tileY = floorTileY;
            snapToTileY();
            onMoveEnd(true);
        }
    }

    public final void snapToTileY() {
        // Places the foot at the row's vertical centre, so row 4 gives 72.
        body.setFootY(tileY * 16 + 8);
    }

    public final int tileCenterAfter(int offset) {
        // tileCenterAfter(-1) is 8, the centre of the first column.
        return ((offset + 1) * 16) + 8;
    }

    private final boolean isAtLeftEdge() {
        return getX() <= 8;
    }

    public final int tileCenterBefore(int offset) {
        // tileCenterBefore(columns) is the centre of the last column: 15 columns give 14 * 16 + 8
        // = 232.
        return ((offset - 1) * 16) + 8;
    }

    private final boolean isAtRightEdge() {
        return getX() >= (world.renderer.pixelWidth - 8);
    }

    private final void markBlocked(boolean leftWall) {
        // Only an airborne mover records a wall contact; on the ground the flags stay as tryMove
        // cleared them.
        if (!airborne) {
            return;
        }

        // An idle mover in state 0 is switched to state 2 and told to stop.
        if (!isActive()) {
            actionState = 2;
            onStop(true);
        }

        if (leftWall) {
            hitLeftWall = true;
            return;
        }

        hitRightWall = true;
    }

    /**
     * Direction 2 checks the left side, 3 the right side and -1 both. Returns true only when the
     * mover entered a solid cell inside the map, after x has been restored to lastX; every other
     * outcome returns false.
     */
    public final boolean tryMove(int direction, int lastX, int lastY) {
        int currentX = getX();
        int currentY = getY();

        // Cleared on every call, so they reflect only this check.
        hitLeftWall = false;
        hitRightWall = false;

        if ((direction == 2) || (direction == -1)) {
            // Fully past the left border, a blocked mover reports onHitWall and an unblocked,
            // enabled one is pulled back to the first column's centre.
            if (currentX < 0) {
                if (blocked) {
                    onHitWall();
                } else if (enabled) {
                    moveTo(tileCenterAfter(-1), currentY, true);
                    markBlocked(true);
                    onTurn();

                    if (effects != null) {
                        effects.onSelect(0);
                    }
                }

                return false;
            }

            if (enabled) {
                // Within 8 px of the left side, the mover is set to the first column's centre and
                // turned.
                if (isAtLeftEdge()) {
                    moveTo(tileCenterAfter(-1), currentY, true);
                    markBlocked(true);

                    if (effects != null) {
                        effects.onSelect(3);
                    }

                    onTurn();
                    return false;
                }

                // Uses the stored tileX and tileY rather than recomputing them from currentX.
                if (!world.renderer.isOutside(tileY, tileX)
                        && world.renderer.hasFloor(tileY, tileX)) {
                    hitLeftWall = true;
                    markBlocked(true);

                    if (effects != null) {
                        effects.onSelect(3);
                    }

                    setPosition(lastX, lastY);
                    return true;
                }
            }
        }

        if ((direction == 3) || (direction == -1)) {
            // Mirrors the left-side checks against pixelWidth and the last column's centre.
            if (currentX > world.renderer.pixelWidth) {
                if (blocked) {
                    onHitWall();
                } else if (enabled) {
                    moveTo(tileCenterBefore(world.renderer.columns), currentY, true);
                    markBlocked(false);

                    if (effects != null) {
                        effects.onSelect(3);
                    }

                    onTurn();
                }

                return false;
            }

            if (enabled) {
                if (isAtRightEdge()) {
                    moveTo(tileCenterBefore(world.renderer.columns), currentY, true);
                    markBlocked(false);

                    if (effects != null) {
                        effects.onSelect(3);
                    }

                    onTurn();
                    return false;
                }

                if (!world.renderer.isOutside(tileY, tileX)
                        && world.renderer.hasFloor(tileY, tileX)) {
                    setPosition(lastX, lastY);
                    hitRightWall = true;
                    markBlocked(false);

                    if (effects != null) {
                        effects.onSelect(3);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private final void applyGravityStep() {
        // While frozen only the animation offsets move the body, and collision handling runs only
        // when they change y.
        if (frozen) {
            if (animated) {
                moveByChecked(animOffsetX, animOffsetY, animOffsetY != 0);
            }

            return;
        }

        // With no vertical speed, drift or gravity, it acts the same as frozen.
        if ((velocity == 0) && (baseOffset == 0) && (acceleration == 0)) {
            if (animated) {
                moveByChecked(animOffsetX, animOffsetY, animOffsetY != 0);
            }

            return;
        }

        // Without vertical speed or gravity, only the drift and animOffsetY are applied.
        if ((velocity == 0) && (acceleration == 0)) {
            moveBy(baseOffset, animOffsetY);
            return;
        }

        // airborne is refreshed before gravity, so a grounded, enabled mover keeps its velocity
        // unchanged.
        airborne = findFloorRow() == -1;

        if (airborne || !enabled) {
            int previousVelocity = velocity;
            velocity += acceleration;

            // Crossing from rising or still to falling is the apex: velocity -4 with acceleration
            // 3 becomes -1 and then 2, and that second step sets state 2, calls onStop(false) and
            // reruns moveTo in place instead of moving this frame.
            if (enabled && (previousVelocity <= 0) && (velocity > 0)) {
                actionState = 2;
                onStop(false);
                moveTo(getX(), getY(), true);
                return;
            }
        }

        moveBy(
                baseOffset + (animated ? animOffsetX : 0),
                velocity + (animated ? animOffsetY : 0)
        );
    }

    public final void undoMove() {
        // Reverses the last drift and vertical step with collisions on, leaving out the animation
        // offsets.
        moveByChecked(-baseOffset, -velocity, true);
    }

    private final int findFloorRow() {
        // Same landingRow condition as in moveTo: above an open landing cell, no floor counts.
        if ((landingRow != -1)
                && (tileY < landingRow)
                && !world.renderer.isOutside(landingRow, tileX)
                && !world.renderer.hasFloor(landingRow, tileX)) {
            return -1;
        }

        // No floor is searched above the map top, while rising, or in action state 4 or 1.
        if (body.y < 0) {
            return -1;
        }

        if ((actionState == 4) || (actionState == 1)) {
            return -1;
        }

        if (sliding && (velocity < 0)) {
            return -1;
        }

        if (velocity < 0) {
            return -1;
        }

        int targetTileX = tileX;
        int currentTileY = tileY;
        // Scans every row from the current row to the one the next velocity step reaches, plus one
        // below: y 70 at tileY 4 with velocity 20 gives predicted row 5 and scans rows 4 to 6.
        int predictedTileY = (body.y + velocity) / 16;
        int startTileY = Math.min(predictedTileY, currentTileY);
        int endTileY = Math.max(predictedTileY, currentTileY);

        for (int row = startTileY; row <= (endTileY + 1); row++) {
            if (!world.renderer.isOutside(row, targetTileX)
                    && world.renderer.hasFloor(row, targetTileX)) {
                // Returns the row above the first solid cell, where the mover stands; with row 6
                // solid that is row 5.
                return row - 1;
            }
        }

        return -1;
    }

    public abstract void paint(Graphics graphics, int cameraLeft, int cameraTop);

    public final void paintIfVisible(Graphics graphics, int cameraLeft, int cameraTop) {
        if (!flashHidden) {
            paint(graphics, cameraLeft, cameraTop);
        }

        // Each call counts flashTimer down and toggles flashHidden, forcing it false at zero; a
        // timer of 3 gives drawn, skipped, drawn.
        if (flashTimer > 0) {
            flashTimer--;

            if (flashTimer == 0) {
                flashHidden = false;
            } else {
                flashHidden = !flashHidden;
            }
        }
    }

    public final void tickIfActive() {
        // Nothing is refreshed while GameWorld.transitionLock is set or the body is hidden.
        if (!GameWorld.transitionLock
                && body.visible) {
            if (!suspended) {
                body.refresh();
            }
        }
    }

    public final void setPosition(int xPosition, int yPosition) {
        // Only the horizontal position and column change; the floor search then runs against the
        // existing row.
        body.x = xPosition;
        tileX = xPosition / 16;
        airborne = findFloorRow() == -1;
    }

    public abstract void onTurn();

    public abstract void onStop(boolean grounded);

    public final void update() {
        // A hidden body skips the whole step, including the subclass's initState.
        if (!body.visible) {
            return;
        }

        // Recorded before initState, so tryMove can restore the start position and the
        // end-of-frame check sees any move made this frame.
        lastX = getX();
        lastY = getY();

        initState();
        applyGravityStep();

        int currentX = getX();

        if (currentX != lastX) {
            // The direction follows the sign of the horizontal change: 3 for rightward and 2 for
            // leftward.
            int moveDirection = currentX > lastX ? 3 : 2;

            // A true result means a wall inside the map was hit, so the subclass turns.
            if (tryMove(moveDirection, lastX, lastY)) {
                onTurn();
            }
        }

        // The listener and renderer hear of the move only when the net position differs from the
        // frame's start.
        if ((getX() != lastX) || (getY() != lastY)) {
            if (listener != null) {
                listener.onPointerEvent(body.x, body.y, false);
            }

            if (registered) {
                world.renderer.centerOn(this, false);
            }
        }
    }

    public abstract void onMoveEnd(boolean invokeCallbacks);

    public abstract void onHitWall();

    public abstract void initState();

    public final int getX() {
        return body.x;
    }

    public final int getY() {
        return body.y;
    }

    public void setAction(int action) {
        body.setAction(action);
    }

    public void setFacing(byte facing) {
        // Unchanged facing returns early, so listeners are not notified twice.
        if (this.facing == facing) {
            return;
        }

        this.facing = facing;

        if (listener != null) {
            listener.onCommand(facing);
        }

        if (registered) {
            world.renderer.centerOn(this, false);
        }
    }

    public final void updateOnScreen(int x, int y, int width, int height) {
        // body.enabled follows body.contains for the given rectangle.
        body.enabled = body.contains(x, y, width, height);
    }
}
