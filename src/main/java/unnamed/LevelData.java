package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Enemy AI record from /res/data/CHGD.ai (short count, then count records read by load).
 * sightRange: half size of the sight square in px. skillInterval: minimum ms between skills.
 * meleeCooldown: ms between melee attacks, 0 never attacks. leashRange: distance from the spawn
 * point in px, 0 stays put. wallJumpChance, ledgeJumpChance: percent chances to jump at a wall or
 * a ledge. skills: rows {emitter id, percent}. drops: rows {item id, percent, count}.
 */
public final class LevelData {
	public int id, sightRange, skillInterval, meleeCooldown, leashRange, wallJumpChance, ledgeJumpChance;
	public boolean chases;
	public int[][] skills, drops;

	/**
	 * short id, short sightRange, short skillInterval, short meleeCooldown, boolean chases, short
	 * leashRange, byte wallJumpChance, byte ledgeJumpChance, byte n, n x ints (skills), byte n, n x
	 * ints (drops).
	 */
	public final void load(DataInputStream dis) {
		try {
			// Field order must match the file exactly, because a mismatch shifts every later read.
			id = dis.readShort();
			sightRange = dis.readShort();
			skillInterval = dis.readShort();
			meleeCooldown = dis.readShort();
			chases = dis.readBoolean();
			leashRange = dis.readShort();
			// readByte is signed, so chances above 127 read as negative.
			wallJumpChance = dis.readByte();
			ledgeJumpChance = dis.readByte();
			// An empty skills or drops list loads as null, not as an empty array.
			skills = DrawUtil.readRows(dis);
			drops = DrawUtil.readRows(dis);
		} catch (IOException e) {
			// An IOException leaves the remaining fields at their defaults.
			e.printStackTrace();
		}
	}
}
