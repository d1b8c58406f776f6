/*
 * A spray/emitter record (kind 0) read from a stream; simple records stop after delay and count,
 * others add flags, a sprite def id, looping, level, range, power, follow flag and burst specs.
 * resolveSprite and resolveFrames look up the MapObjectDef of kind 4 for defId through the
 * resource loader, and resolveFrames also builds Buff objects from buffRows. expandShots turns
 * each burst spec (distance, angle, shot count) into shot rows of a base offset plus a sideways
 * step, using aimDirection for specs whose angle is 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SprayEmitter extends BaseRecord {

  public MapObjectDef spriteDef;
  public Buff[] buffs;
  public int count = 1;
  public int powerPercent, delay, maxRange, level;
  public boolean isSimple;
  public int[][] buffRows;
  public int[][] burstSpecs;
  public boolean looping, followTarget;
  public int defId = -1;
  // direction of the current followTarget cast, used by specs whose angle is 0
  public int aimDirection;

  /**
   * Divides by the square root of 2 for diagonal steps: 100 becomes 70.
   */
  private static final int scaleDistance(int distance) {
    return distance * 1000 / 1414;
  }

  /**
   * Returns {dx, dy, stepX, stepY}; the angle is in degrees clockwise from up with y growing
   * downward, and the 20 px step is at right angles to that direction. 0, negatives and anything
   * above 315 point up. Distance 100 at 45 gives {70, -70, 20, 20}.
   */
  private static final int[] computeSpread(int distance, int angle) {
    if (angle == 0) {
      return new int[]{0, -distance, 20, 0};
    }
    if (angle > 0 && angle <= 45) {
      return new int[]{scaleDistance(distance), -scaleDistance(distance), 20, 20};
    }
    if (angle > 45 && angle <= 90) {
      return new int[]{distance, 0, 0, 20};
    }
    if (angle > 90 && angle <= 135) {
      return new int[]{scaleDistance(distance), scaleDistance(distance), 20, -20};
    }
    if (angle > 135 && angle <= 180) {
      return new int[]{0, distance, 20, 0};
    }
    if (angle > 180 && angle <= 225) {
      return new int[]{-scaleDistance(distance), scaleDistance(distance), 20, 20};
    }
    if (angle > 225 && angle <= 270) {
      return new int[]{-distance, 0, 0, 20};
    }
    if (angle > 270 && angle <= 315) {
      return new int[]{-scaleDistance(distance), -scaleDistance(distance), 20, -20};
    }
    return new int[]{0, -distance, 20, 0};
  }

  /**
   * Looks up only while spriteDef is unset, unlike resolveFrames, which always looks it up again.
   */
  public final void resolveSprite() {
    if (spriteDef != null) {
      return;
    }
    if (defId != -1) {
      spriteDef = ((MapObjectDef) GameScreen.resourceLoader
          .findDef(this.defId, 4));
    }
  }

  public final void resolveFrames() {
    if (defId != -1) {
      spriteDef = ((MapObjectDef) GameScreen.resourceLoader
          .findDef(this.defId, 4));
    }
    buffs = GameWorld.toBuffs(buffRows);
  }

  public SprayEmitter() {
    super();
    kind = 0;
  }

  /**
   * Each spec gives max(count, 1) rows. Spec {100, 90, 3}: offset {100, 0, 0, 20}, rows
   * {100,0,0,-20}, {100,0,0,20}, then the odd middle {100,0,0,0}. An even count such as 4 gives
   * steps of plus and minus 20 and 40 with no middle row. Returns null with no specs.
   */
  public final int[][] expandShots() {
    if (burstSpecs != null) {
      int[][] shots = null;
      int total = 0;
      for (int i = 0; i < burstSpecs.length; i++) {
        int[] spec = burstSpecs[i];
        if (spec[2] > 1) {
          total += spec[2];
        } else {
          total++;
        }
      }
      if (total > 0) {
        shots = new int[total][];
        int n = 0;
        for (int i = 0; i < burstSpecs.length; i++) {
          int[] spec = burstSpecs[i];
          int[] offset = computeSpread(spec[0], spec[1] == 0 ? aimDirection : spec[1]);
          if (spec[2] < 2) {
            shots[n] = new int[]{offset[0], offset[1], 0, 0};
            n++;
          } else {
            for (int k = 0; k < spec[2] / 2; k++) {
              shots[n++] = new int[]{offset[0], offset[1],
                  -(k + 1) * offset[2], -(k + 1) * offset[3]};
              shots[n] = new int[]{offset[0], offset[1],
                  (k + 1) * offset[2], (k + 1) * offset[3]};
              n++;
            }
            if (spec[2] % 2 == 1) {
              shots[n] = new int[]{offset[0], offset[1], 0, 0};
              n++;
            }
          }
        }
      }
      return shots;
    } else {
      return null;
    }
  }

  /**
   * Layout: short id, UTF name and key, boolean simple, byte-counted buff rows, short slot, a
   * skipped byte, short delay, byte count; simple records end there and keep defId -1 and no burst
   * specs.
   */
  public final void readFrom(DataInputStream dis) {
    try {
      id = dis.readShort();
      this.name = dis.readUTF();
      this.key = dis.readUTF();
      isSimple = dis.readBoolean();
      byte len = dis.readByte();
      if (len > 0) {
        buffRows = new int[len][];
        for (int i = 0; i < len; i++) {
          buffRows[i] = DrawUtil.readInts(dis);
        }
      }
      slot = dis.readShort();
      dis.readByte();
      delay = dis.readShort();
      count = dis.readByte();
      if (isSimple) {
        return;
      } else {
        flags = dis.readByte();
        dis.readShort();
        defId = dis.readShort();
        looping = dis.readBoolean();
        level = dis.readByte();
        dis.readShort();
        maxRange = dis.readShort();
        powerPercent = dis.readShort();
        dis.readByte();
        followTarget = dis.readBoolean();
        len = dis.readByte();
        if (len > 0) {
          burstSpecs = new int[len][];
          for (int i = 0; i < len; i++) {
            burstSpecs[i] = DrawUtil.readInts(dis);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
