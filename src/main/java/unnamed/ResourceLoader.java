package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads every record table once and looks records up by (id, kind).
 * Table files are a short count followed by that many records, each read by its class's readFrom:
 * /res/data/<kind>.dat for kinds 0..4 (see BaseRecord), /res/data/items.dat (EntityData) and
 * /res/data/markers.dat (Marker, one per world map point, in point order).
 */
public final class ResourceLoader {
	private BaseRecord[][] tables = new BaseRecord[5][];
	public EntityData[] items;
	public Marker[] markers;

	public ResourceLoader() {
	}

	/**
	 * Map objects (4) load before buffs (2), which look their effect up while reading, and buffs
	 * before emitters (0), whose buff rows are resolved once everything is read.
	 */
	public final void init() {
		tables[4] = readTable("/res/data/4.dat", 4);
		tables[2] = readTable("/res/data/2.dat", 2);
		tables[0] = readTable("/res/data/0.dat", 0);
		tables[1] = readTable("/res/data/1.dat", 1);
		tables[3] = readTable("/res/data/3.dat", 3);
		// Items and markers use kinds 5 and 6 of create but are kept out of tables, so findDef
		// never returns them.
		BaseRecord[] records = readTable("/res/data/items.dat", 5);
		items = new EntityData[records.length];
		System.arraycopy(records, 0, items, 0, records.length);
		records = readTable("/res/data/markers.dat", 6);
		markers = new Marker[records.length];
		System.arraycopy(records, 0, markers, 0, records.length);
		for (int i = 0; i < tables[0].length; i++) {
			((SprayEmitter) tables[0][i]).resolveFrames();
		}
	}

	private static final BaseRecord create(int kind) {
		switch (kind) {
		case 0:
			return new SprayEmitter();
		case 1:
			return new LevelDef();
		case 2:
			return new Buff();
		case 3:
			return new PropertyRecord();
		case 4:
			return new MapObjectDef();
		case 5:
			return new EntityData();
		// Every kind above 5 makes a Marker.
		default:
			return new Marker();
		}
	}

	/**
	 * A missing or short file leaves the records read so far; a missing file gives an empty table.
	 */
	private static final BaseRecord[] readTable(String path, int kind) {
		BaseRecord[] records = new BaseRecord[0];
		try {
			DataInputStream dis = DrawUtil.openStream(path);
			// The count is a signed short. A negative count throws here, and the empty table is
			// returned.
			records = new BaseRecord[dis.readShort()];
			for (int i = 0; i < records.length; i++) {
				records[i] = create(kind);
				// If a read throws partway, the later entries stay null. findDef and loadItems
				// skip null entries.
				records[i].readFrom(dis);
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("readTable error " + path);
			e.printStackTrace();
		}
		return records;
	}

	/**
	 * The shared, cached record of that kind with that id, or null.
	 */
	public final BaseRecord findDef(int id, int kind) {
		BaseRecord[] records = tables[kind];
		if (records != null) {
			for (int i = 0; i < records.length; i++) {
				// This is a linear search, and the first record with the id wins.
				if (records[i] != null && records[i].id == id) {
					return records[i];
				}
			}
		}
		return null;
	}

	/**
	 * Every item of the type, whatever its count; null when there is none.
	 */
	public final EntityData[] loadItems(int type) {
		Vector vec = new Vector();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].type == type) {
				vec.addElement(items[i]);
			}
		}
		if (vec.size() == 0) {
			// Returns null rather than an empty array when the type has no items.
			return null;
		}
		EntityData[] result = new EntityData[vec.size()];
		vec.copyInto(result);
		return result;
	}

	/**
	 * A sprite kept with the data tables (/res/data/<spriteFile> and <imageFile>); null when there
	 * is none, and the caller then loads it from /res/map/.
	 */
	public final SpriteSheet loadSprite(String spriteFile, String imageFile) {
		// The stream only tests that the file exists. It is closed at once, and SpriteSheet opens
		// the path again.
		InputStream in = ResourceLoader.class.getResourceAsStream("/res/data/" + spriteFile);
		if (in == null) {
			return null;
		}
		try {
			in.close();
		} catch (Exception e) {
		}
		return new SpriteSheet("/res/data/" + spriteFile, "/res/data/" + imageFile);
	}
}
