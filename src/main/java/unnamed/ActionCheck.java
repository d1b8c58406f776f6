package unnamed;

public final class ActionCheck {
  private int top;
  private int h;
  private int left;
  private int w;
  private Bounds region;

  /**
   * Argument order is left, width, top, height, unlike the field order.
   */
  public final void setBounds(int left, int w, int top, int h, Bounds region) {
    this.top = top;
    this.h = h;
    this.left = left;
    this.w = w;
    this.region = region;
  }

  public final boolean collidesWith(TileMover mover, GameWorld gameWorld) {
    // The stored rectangle and region are passed to SpriteMover.overlapsBody in this order.
    return SpriteMover.overlapsBody(mover, gameWorld, region, left, w, top, h);
  }
}
