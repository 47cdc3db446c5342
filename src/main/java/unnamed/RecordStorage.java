/*
 * Stores fixed-layout records in three RMS stores named "0", "1" and "2". Each store holds one
 * record built from fixed-width, big-endian fields. The static block works out each field's offset
 * and each record's length from the width tables. createStores writes default records when the
 * suite has no stores yet. The read and write methods then address a field by store, record and
 * field index, where record index 0 maps to RMS record id 1. Every access opens the store and
 * closes it again.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
   private static final byte[] recordCounts;
   private static final byte[] fieldSizes;
   private static final byte[][] fieldWidths;
   private static final byte[] recordLengths;
   private static final byte[][] fieldOffsets;
   
   static {
      recordCounts = new byte[] { 1, 1, 1 };
      fieldSizes = new byte[] { 2, 1, 1 };
      fieldWidths = new byte[][] {{1, 1}, {1}, {27}};
      recordLengths = new byte[3];
      fieldOffsets = new byte[3][];
      for(int i = 0; i < 3; ++i) {
         fieldOffsets[i] = new byte[fieldSizes[i]];
         for(int j = 1; j < fieldSizes[i]; ++j) {
            fieldOffsets[i][j] = (byte)(fieldOffsets[i][j - 1] + fieldWidths[i][j - 1]);
            if(j == fieldSizes[i] - 1) {
               recordLengths[i] = (byte)(fieldOffsets[i][j] + fieldWidths[i][j]);
            }
         }
         recordLengths[i] = (byte)(fieldOffsets[i][fieldSizes[i] - 1] + fieldWidths[i][fieldSizes[i] - 1]);
      }
   }
   
   /**
    * Default record contents: store 0 gets 1 in both fields, and every other store stays all
    * zeros.
    */
   private static void fillRecord(int storeId, int recordIdx, byte[] record) {
      switch(storeId) {
      case 0:
         record[0] = 1;
         record[1] = 1;
         break;
      }
   }
   
   /**
    * Runs only when the suite has no record stores at all, and then returns true. If any store
    * exists, nothing is created and it returns false. A RecordStoreException ends creation early
    * but still returns true.
    */
   public static final boolean createStores() {
      if(RecordStore.listRecordStores() == null) {
         try {
            for(int i = 0; i < 3; ++i) {
               RecordStore r = RecordStore.openRecordStore(Integer.
                     toString(i), true);
               try {
                  for(int j = 0; j < recordCounts[i]; ++j) {
                     byte[] record = new byte[recordLengths[i]];
                     fillRecord(i, j, record);
                     // In a new store the first added record gets id 1, which the other methods
                     // rely on when they add 1 to the record index.
                     r.addRecord(record, 0, record.length);
                  }
               } finally {
                  r.closeRecordStore();
               }
            }
         } catch(RecordStoreException rse) {
         }

         return true;
      }
      return false;
   }
   
   /**
    * Overwrites every record of an existing store with the defaults from fillRecord; for store 0
    * this sets both fields back to 1.
    */
   public static final void saveStore(int storeId) {
      try {
         RecordStore r = RecordStore.openRecordStore(Integer.
               toString(storeId), false);
         try {
            for(int i = 0; i < recordCounts[storeId]; ++i) {
               byte[] record = new byte[recordLengths[storeId]];
               fillRecord(storeId, i, record);
               r.setRecord(i + 1, record, 0, record.length);
            }
         } finally {
            r.closeRecordStore();
         }
      } catch(RecordStoreException rse) {
      }
   }
   
   /**
    * Returns a new array sized to the field's width. If the store or record cannot be read, the
    * array comes back all zeros.
    */
   public static final byte[] readField(int storeId, int recordIdx, int fieldIdx) {
      byte[] field = new byte[fieldWidths[storeId][fieldIdx]];
      try {
         RecordStore r = RecordStore.openRecordStore(Integer.
               toString(storeId), false);
         byte[] data;
         try {
            data = r.getRecord(recordIdx + 1);
         } finally {
            r.closeRecordStore();
         }
         System.arraycopy(data, fieldOffsets[storeId][fieldIdx],
               field, 0, field.length);
      } catch(Exception e) {
      }
      return field;
   }
   
   public static final int readFieldInt(int storeId, int recordIdx, int fieldIdx) {
      int result = 0;
      byte[] data = readField(storeId, recordIdx, fieldIdx);
      for(int i = data.length - 1; i >= 0; --i) {
         // Reads the field as big-endian, so bytes {0x01, 0x2C} give 300. The 255 mask makes a
         // single 0xFF byte read as 255, not -1.
         result |= (255 & data[i]) << (8 * (data.length - 1 - i));
      }
      return result;
   }
   
   /**
    * Reads the whole record, replaces only this field's bytes and writes the record back, so other
    * fields keep their values. data must hold at least the field's width in bytes, and any error
    * ends the write without notice.
    */
   public static final void writeField(int storeIdx, int recordIdx, int fieldNum, byte[] data) {
      try {
         RecordStore r = RecordStore.openRecordStore(Integer.
               toString(storeIdx), false);
         try {
            byte[] record = r.getRecord(recordIdx + 1);
            System.arraycopy(data, 0, record, fieldOffsets[storeIdx][fieldNum],
                  fieldWidths[storeIdx][fieldNum]);
            r.setRecord(recordIdx + 1, record, 0, record.length);
         } finally {
            r.closeRecordStore();
         }
      } catch(Exception e) {
      }
   }
   
   /**
    * The inverse of readFieldInt: it keeps only the lowest width*8 bits. Writing 300 to a 1-byte
    * field stores 0x2C, which reads back as 44.
    */
   public static final void writeFieldInt(int storeId, int recordIdx, int fieldIdx, int val) {
      byte[] data = new byte[fieldWidths[storeId][fieldIdx]];
      for(int i = data.length - 1; i >= 0; --i) {
         data[data.length - 1 - i] = (byte)(val >>> (8 * i));
      }
      writeField(storeId, recordIdx, fieldIdx, data);
   }
}
