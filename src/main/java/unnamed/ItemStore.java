/*
 * Holds the player's money and the count on each item entry; the entries are the shared EntityData
 * array taken from GameScreen.resourceLoader when constructed, so count changes are seen by every
 * holder of that array. Entries of type 0 stand for money: addItem and getItemCount route them to
 * the money field. buy, sell and addItem pass through triggerEffect, which refreshes potion
 * buttons on the attached GameWorld. save writes int money, a short entry count and one short per
 * entry; load reads the same layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 物品库存与金钱
 */
public final class ItemStore {
	/**
	 * GameScreen.resourceLoader must already hold its items, or every method sees a null array.
	 */
	public ItemStore() {
		items = GameScreen.resourceLoader.items;
	}

	public final void resetStock() {
		for (int i = 0; i < items.length; i++) {
			items[i].count = 0;
		}
		money = 3000;// 初始3000
	}

	public final void fillStock() {
		for (int i = 0; i < items.length; i++) {
			items[i].count = 100;
		}
		money = 300000;
	}

	public int money;
	private EntityData[] items;

	/**
	 * Money read below zero is clamped to 0. Entries past the saved count keep their present
	 * counts; a saved count larger than the array ends reading with an exception that is caught
	 * and printed, leaving earlier entries set.
	 */
	public final void load(DataInputStream dis) {
		try {
			money = dis.readInt();
			int itemCount = dis.readShort();
			if (money < 0)
				money = 0;
			for (int i = 0; i < itemCount; i++) {
				items[i].count = dis.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void save(DataOutputStream dos) throws IOException {
		dos.writeInt(money);
		int itemCount = items.length;
		dos.writeShort(itemCount);
		for (int i = 0; i < itemCount; i++) {
			dos.writeShort(items[i].count);
		}
	}

	/**
	 * Cost is cnt times buyPrice: 3 items at 150 cost 450. With too little money nothing changes;
	 * otherwise the count rises before the effect runs and money is taken.
	 */
	public final boolean buy(EntityData itemInfo, int cnt) {
		int cost = cnt * itemInfo.buyPrice;
		if (money < cost)
			return false;
		itemInfo.count += cnt;
		triggerEffect(itemInfo, true);
		addMoney(-cost);
		return true;
	}

	/**
	 * Fails with no change if fewer than count are held; the payout is count times sellPrice.
	 */
	public final boolean sell(EntityData itemInfo, int count) {
		if (itemInfo.count < count)
			return false;
		itemInfo.count -= count;
		triggerEffect(itemInfo, false);
		addMoney(count * itemInfo.sellPrice);
		return true;
	}

	/**
	 * Type 3 (HP potion) items set up the top item button and, when gained, let the player use one
	 * at once if HP is low. Type 4 (MP potion) items set up the bottom one and do the same for MP.
	 * Nothing happens while no world is attached.
	 */
	private final void triggerEffect(EntityData itemInfo, boolean isPositive) {
		if (game != null) {
			if (itemInfo.type == 3) {
				game.setupButton(true);
				if (isPositive) {
					game.player.checkLowHealth();
				}
			} else if (itemInfo.type == 4) {
				game.setupButton(false);
				if (isPositive) {
					game.player.checkLowMana();
				}
			}
		}
	}

	public GameWorld game;

	/**
	 * A negative count removes items, clamped so a count never goes below 0; a money entry adds to
	 * money instead. Returns the matched entry, or null when no array, count 0 or no id matches.
	 * Only the first entry with the id is used.
	 */
	public final EntityData addItem(int itemId, int count) {
		if (items == null || count == 0) {
			return null;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i].id == itemId) {
				if (items[i].type == 0) {
					addMoney(count);
				} else {
					items[i].count += count;
					if (items[i].count < 0)
						items[i].count = 0;
				}
				triggerEffect(items[i], count > 0);
				return items[i];
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty array when nothing is held; money entries are left out.
	 */
	public final EntityData[] getOwnedItems() {
		if (items != null) {
			EntityData[] result = null;
			Vector vec = new Vector();
			for (int n = 0; n < items.length; n++) {
				if (items[n].count > 0 && items[n].type != 0) {
					vec.addElement(items[n]);
				}
			}
			if (vec.size() > 0) {
				result = new EntityData[vec.size()];
				vec.copyInto(result);
			}
			return result;
		} else {
			return null;
		}
	}

	public final EntityData[] getSellableItems() {
		if (items != null) {
			EntityData[] result = null;
			Vector vec = new Vector();
			for (int n = 0; n < items.length; n++) {
				// Only entries with the sellable flag set can be sold, and money (type 0) and type
				// 1 never can.
				if (items[n].sellable && items[n].count > 0 && items[n].type != 0
						&& items[n].type != 1) {
					vec.addElement(items[n]);
				}
			}
			if (vec.size() > 0) {
				result = new EntityData[vec.size()];
				vec.copyInto(result);
			}
			return result;
		} else {
			return null;
		}
	}

	public final EntityData getItemById(int id) {
		if (items != null) {
			for (int n = 0; n < items.length; n++) {
				if (items[n].id == id) {
					return items[n];
				}
			}
		}
		return null;
	}

	/**
	 * For a money entry the count asked for is the money balance.
	 */
	public final int getItemCount(int id) {
		if (items != null) {
			for (int n = 0; n < items.length; n++) {
				if (items[n].id == id) {
					if (items[n].type == 0)
						return money;
					else
						return items[n].count;
				}
			}
		}
		return 0;
	}

	public final EntityData[] getItemsByType(int type) {
		if (items != null) {
			EntityData[] result = null;
			Vector vec = new Vector();
			for (int n = 0; n < items.length; n++) {
				if (items[n].type == type) {
					if (items[n].count > 0) {
						vec.addElement(items[n]);
					}
				}
			}
			if (vec.size() > 0) {
				result = new EntityData[vec.size()];
				vec.copyInto(result);
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Shop entries are listed whatever their count.
	 */
	public final EntityData[] getShopItems() {
		if (items != null) {
			EntityData[] result = null;
			Vector vec = new Vector();
			for (int n = 0; n < items.length; n++) {
				if (items[n].inShop) {
					vec.addElement(items[n]);
				}
			}
			if (vec.size() > 0) {
				result = new EntityData[vec.size()];
				vec.copyInto(result);
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Clamps at zero, so spending more than the balance leaves 0.
	 */
	public final void addMoney(int add) {
		money += add;
		if (money < 0)
			money = 0;
	}
}
