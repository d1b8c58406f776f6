package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Unit profile (kind 3), the data of a Role. level becomes the camp (0 player, 1 monster, 2 boss,
 * 3 darling, 4 ally/person); title and description are the .sprite and .png files. stats and
 * values are the attack boxes {x, y, w, h} facing left and right, filled from sprite actions 12
 * and 13 when not given. entries are the skill rows {emitter id, left action, right action}.
 * slot is the head frame in enemyhead.png (-1: the name is drawn instead).
 */
public final class PropertyRecord extends BaseRecord {
	public byte camp;
	public String spritePath, imagePath;
	public int[] attackBoxLeft, attackBoxRight;
	public int[][] entries;

	public PropertyRecord() {
		// Kind 3 matches table 3 in ResourceLoader.
		kind = 3;
	}

	/**
	 * short id, UTF name, UTF key, UTF title, UTF description, byte level, short slot, ints stats,
	 * ints values, byte n, n x ints (entries).
	 */
	public final void readFrom(DataInputStream dis) {
		// The read order must match the file layout. An IOException is printed, and fields not
		// read yet keep their previous values.
		try {
			id = dis.readShort();
			name = dis.readUTF();
			key = dis.readUTF();
			spritePath = dis.readUTF();
			imagePath = dis.readUTF();
			// The file's level byte is stored as camp.
			camp = dis.readByte();
			slot = dis.readShort();
			attackBoxLeft = DrawUtil.readInts(dis);
			attackBoxRight = DrawUtil.readInts(dis);
			entries = DrawUtil.readRows(dis);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
