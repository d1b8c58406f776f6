package unnamed;

import java.io.DataInputStream;

/**
 * Fields shared by the data records. kind is the record type and the table it is looked up in:
 * 0 SprayEmitter, 1 LevelDef, 2 Buff, 3 PropertyRecord, 4 MapObjectDef. slot is the icon cell
 * (-1 none), key the description text, count the owned count of an item.
 */
public abstract class BaseRecord {
	public int id, kind, flags, count;
	/**
	 * Defaults to -1 (no icon cell) until a record's readFrom sets it.
	 */
	public int slot = -1;
	public String name, key;

	/**
	 * Reads the whole record; each record class has its own layout.
	 */
	public abstract void readFrom(DataInputStream dis);
}
