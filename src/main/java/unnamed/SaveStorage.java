/*
 * Keeps byte arrays in a single RMS record store, using the slot number directly as the record ID.
 * Each call opens and closes the store itself.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 存档：一个记录仓库，每个槽位一条记录（记录号即槽位号）。槽位 1 为游戏进度，槽位 2 为设置。
 */
public class SaveStorage {
    private static final String STORE_NAME = "jwsave";

    public static final void writeSlot(byte[] data, int slot) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            // 新仓库的记录号从 1 顺序分配，先补出空记录直到该槽位存在。
            while (store.getNextRecordID() <= slot) {
                store.addRecord(null, 0, 0);
            }
            // setRecord overwrites the whole record, and data must not be null since its length is
            // read.
            store.setRecord(slot, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * 槽位为空或不存在时返回 null。
     */
    public static final byte[] readSlot(int slot) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            // A slot past the last assigned ID has no record yet, so null is returned instead of
            // asking for it.
            if (slot >= store.getNextRecordID()) {
                return null;
            }
            byte[] data = store.getRecord(slot);
            // Empty records that writeSlot adds as padding read as null; writing slot 2 first
            // leaves an empty record 1.
            if (data == null || data.length == 0) {
                return null;
            }
            return data;
        } finally {
            store.closeRecordStore();
        }
    }
}
