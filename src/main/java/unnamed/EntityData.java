package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item (goods) record, the rows of ResourceLoader.items. type 0 is money, 1 adds value levels,
 * 3 an HP potion, 4 an MP potion, 5 usable from the bag. offsetY is the buy price and offsetX the
 * sell price; sellable marks an item that can be sold and inShop one that the shop lists. A potion
 * heals value + max * percent / 100. buffs rows are {id, chance, turns, duration, amount}.
 */
public final class EntityData extends BaseRecord {
	public int type, sellPrice, buyPrice, value, percent;
	public boolean sellable, inShop, usable;
	public int[][] buffs;
	// The name as glyph indices of the bitmap font.
	public int[] nameText;

	/**
	 * short id, UTF name, UTF key, byte type, short slot, int buy price, int sell price, boolean
	 * sellable, boolean in shop, boolean usable, int value, int percent, byte n, n x ints (buffs).
	 */
	public final void readFrom(DataInputStream dis) {
		try {
			id = dis.readShort();
			name = dis.readUTF();
			key = dis.readUTF();
			type = dis.readByte();
			// Read as a signed short, so -1 in the file means no icon.
			slot = dis.readShort();
			// Order matters: the buy price is stored before the sell price.
			buyPrice = dis.readInt();
			sellPrice = dis.readInt();
			sellable = dis.readBoolean();
			inShop = dis.readBoolean();
			usable = dis.readBoolean();
			value = dis.readInt();
			percent = dis.readInt();
			// A count of zero leaves buffs null, so users must check for null.
			buffs = DrawUtil.readRows(dis);
			// GameScreen.fontRenderer must already be set when items are read.
			nameText = GameScreen.fontRenderer.toIndices(name);
		} catch (IOException e) {
			// A read error keeps the fields read so far and leaves the rest at their defaults.
			e.printStackTrace();
		}
	}
}
