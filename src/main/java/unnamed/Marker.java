package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * World map point: label is shown while the point is locked, description under the map; mapId is
 * the stage entered at x, y (px), and duration 0 enters it in mode 2, otherwise mode 3.
 */
public final class Marker extends BaseRecord {
public String label, description;
	public int x,y,duration,mapId;

	/**
	 * short id, UTF label, UTF description, short mapId, short x, short y, short duration.
	 */
	public final void readFrom(DataInputStream dis) {
		try {
			id = dis.readShort();
			label = dis.readUTF();
			description = dis.readUTF();
			mapId = dis.readShort();
			x = dis.readShort();
			y = dis.readShort();
			duration = dis.readShort();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
