/*
 * Persists one ServiceInfo as a single record in a MIDP record store. buildStoreName derives the
 * store name and openStore opens the store or creates it. loadProgress reads record 1, and
 * saveProgress adds that record or overwrites it. Each call opens the store and closes it in
 * finally. The record begins with discount as an int, and the other ten fields follow only when
 * discount is below version, in the same order on both sides, so the reader and writer must change
 * together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {
   private static final RecordStore openStore(String gameId, String levelId, String slot, String extra, int version) {
      RecordStore store = null;
      String name = buildStoreName(gameId, levelId, slot, extra, version);

      try {
         // The store is created if absent, with AUTHMODE_ANY (1) and write access. Any failure is
         // printed and gives null, which both callers treat as nothing to do.
         store = RecordStore.openRecordStore(name, true, 1, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return store;
   }

   public static final String buildStoreName(String gameId, String levelId, String slot, String extra, int version) {
      // The name joins the fixed prefix, gameId, levelId, slot and version in that order, and
      // extra does not appear in it. A null or empty slot becomes "00", so gameId "g", levelId
      // "1", slot "" and version 2 give "dcng1002". RMS limits names to 32 characters, so long ids
      // make the open fail.
      if(slot == null || slot.length() == 0) {
         slot = "00";
      }

      if(extra != null) {
         extra.length();
      }

      StringBuffer name;
      (name = new StringBuffer()).append("dcn");
      name.append(gameId);
      name.append(levelId);
      name.append(slot);
      name.append(version);
      return name.toString();
   }

   public static final ServiceInfo loadProgress(String gameId, String levelId, String slot, String extra, int version) {
      RecordStore store;
      if((store = openStore(gameId, levelId, slot, extra, version)) == null) {
         return null;
      }

      try {
         // With no record saved, the result is null rather than a default ServiceInfo.
         if(store.getNumRecords() == 0) {
            return null;
         }

         // getRecord returns the number of bytes copied, and that count bounds the input stream.
         byte[] data = new byte[store.getRecordSize(1)];
         int size = store.getRecord(1, data, 0);
         ByteArrayInputStream bytesIn = new ByteArrayInputStream(data, 0, size);
         DataInputStream in = new DataInputStream(bytesIn);
         ServiceInfo info = new ServiceInfo();
         int discount = in.readInt();
         info.discount = discount;
         // data.length > 4 checks that the record holds more than the leading int. A stored
         // discount at or above version leaves only discount set. With version 5, a stored
         // discount of 3 reads all ten remaining fields.
         if(discount < version && data.length > 4) {
            info.unitPrice = in.readInt();
            info.chargeCode = in.readUTF();
            info.chargeText = in.readUTF();
            info.chargeTip = in.readUTF();
            info.chargeCount = in.readInt();
            info.freeCode = in.readUTF();
            info.freeText = in.readUTF();
            info.enabled = in.readBoolean();
            info.extraCost = in.readInt();
            info.timestamp = in.readLong();
         }

         bytesIn.close();
         in.close();
         return info;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public static final void saveProgress(ServiceInfo info, String gameId, String levelId, String slot, String extra, int version) {
      RecordStore store;
      if((store = openStore(gameId, levelId, slot, extra, version)) != null) {
         try {
            try {
               ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
               DataOutputStream out;
               (out = new DataOutputStream(bytesOut)).writeInt(info.discount);
               if(info.discount < version) {
                  out.writeInt(info.unitPrice);
                  out.writeUTF(info.chargeCode);
                  out.writeUTF(info.chargeText);
                  out.writeUTF(info.chargeTip);
                  out.writeInt(info.chargeCount);
                  out.writeUTF(info.freeCode);
                  out.writeUTF(info.freeText);
                  out.writeBoolean(info.enabled);
                  out.writeInt(info.extraCost);
                  out.writeLong(info.timestamp);
               }

               byte[] data = bytesOut.toByteArray();
               // A new store has no records, so addRecord creates one. The first ID in a fresh
               // store is 1, the ID that loadProgress reads, and later saves overwrite record 1.
               // The return still runs the finally block that closes the store.
               if(store.getNumRecords() == 0) {
                  store.addRecord(data, 0, data.length);
                  return;
               }

               store.setRecord(1, data, 0, data.length);
            } catch (Exception e) {
               e.printStackTrace();
               return;
            }
         } finally {
            try {
               store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
               e.printStackTrace();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }

         }

      }
   }
}
