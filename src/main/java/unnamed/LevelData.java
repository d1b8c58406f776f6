package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Enemy AI record from /res/data/CHGD.ai (short count, then count records read by load).
 * height: half size of the sight square in px. width: minimum ms between skills. speed: melee
 * cooldown in ms, 0 never attacks. flip: chases the player. sprite: leash distance from the
 * spawn point in px, 0 stays put. attack, hp: percent chances to jump at a wall or a ledge.
 * frames: skill rows {emitter id, percent}. collisions: drop rows {item id, percent, count}.
 */
public final class LevelData {
	public int id, height, width, speed, sprite, attack, hp;
	public boolean flip;
	public int[][] frames, collisions;

	/**
	 * short id, short height, short width, short speed, boolean flip, short sprite, byte attack,
	 * byte hp, byte n, n x ints (frames), byte n, n x ints (collisions).
	 */
	public final void load(DataInputStream dis) {
		try {
			id = dis.readShort();
			height = dis.readShort();
			width = dis.readShort();
			speed = dis.readShort();
			flip = dis.readBoolean();
			sprite = dis.readShort();
			attack = dis.readByte();
			hp = dis.readByte();
			frames = DrawUtil.readRows(dis);
			collisions = DrawUtil.readRows(dis);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
