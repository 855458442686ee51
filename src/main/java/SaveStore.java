/*
 * Persists a few fields of the game object as one 5-byte record in an MIDP RecordStore and
 * restores them. exists opens the store without creating it to test for it; loadOrCreate reads
 * record 1 into the game fields or, for a new store, writes their current values; overwrite
 * replaces the record by deleting and recreating the store. Reading and writing share one byte
 * packing, so both must change together.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {

    private NM game = null;
    private RecordStore rs = null;
    // Four bytes of spareCounterO, then stageIndex, soundOn and spareCounterL packed into the last byte
    private byte[] record = new byte[5];

    public SaveStore(NM game) {
        this.game = game;
    }

    public boolean exists(String n) {
        boolean found = true;
        try {
            // Only RecordStoreNotFoundException gives false; any other failure still reports the
            // store as present.
            rs = RecordStore.openRecordStore(n, false);
        } catch (RecordStoreNotFoundException nf) {
            found = false;
        } catch (Exception e) {
            System.out.println("Error:" + e.toString());
        } finally {
            try {
                // Closing runs even when opening failed, and any error from it is ignored.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return found;
    }

    public void loadOrCreate(String n) {
        if (exists(n)) {
            try {
                rs = RecordStore.openRecordStore(n, false);
                record = rs.getRecord(1);
                for (int i = 0; i < 4; i++) {
                    // Big-endian: byte 0 holds bits 24 to 31. Each byte is added onto the current
                    // value of spareCounterO rather than replacing it.
                    game.spareCounterO += ((record[i] & 0xFF) << (24 - i * 8));
                }
                // Six bits are kept, so stageIndex above 63 does not round-trip. Example record[4]
                // = 22 (binary 10110): stageIndex 5, soundOn 1, spareCounterL 0.
                game.stageIndex = (record[4] >> 2) & 0x3F;
                // The byte widens to int, so shifting left 6 then right 7 brings bit 1 to the low
                // position; the mask drops the rest and the sign.
                game.soundOn = (record[4] << 6 >> 7) & 0x01;
                game.spareCounterL = (record[4] << 7 >> 7) & 0x01;
            } catch (Exception e) {
                System.out.println("Error:" + e.toString());
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    System.out.println("Error:" + e.toString());
                }
            }
        } else {
            try {
                // A new store numbers its first record 1, which is the id read back above.
                rs = RecordStore.openRecordStore(n, true);
                rs.getNextRecordID();
                for (int i = 0; i < 4; i++) {
                    record[i] = (byte)((game.spareCounterO >> (24 - i * 8)) & 0xFF);
                }
                // Packs stageIndex << 2 | soundOn << 1 | spareCounterL; 5, 1 and 0 give 5, 10, 11,
                // 22. soundOn and spareCounterL must be 0 or 1 or they carry into neighbouring
                // bits.
                record[4] = (byte)game.stageIndex;
                record[4] <<= 1;
                record[4] += game.soundOn;
                record[4] <<= 1;
                record[4] += game.spareCounterL;
                rs.addRecord(record, 0, record.length);
            } catch (Exception e) {
                System.out.println("Error:" + e.toString());
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    System.out.println("Error:" + e.toString());
                }
            }
        }
    }

    /**
     * Writes nothing when the store does not exist yet; loadOrCreate is what creates it.
     */
    public void overwrite(String n) {
        if (exists(n)) {
            try {
                // Deleting first makes the recreated store number the record 1 again, so
                // loadOrCreate finds it; a failed delete is ignored.
                RecordStore.deleteRecordStore(n);
            } catch (Exception e) {
            }

            try {
                rs = RecordStore.openRecordStore(n, true);
                rs.getNextRecordID();
                for (int i = 0; i < 4; i++) {
                    record[i] = (byte)((game.spareCounterO >> (24 - i * 8)) & 0xFF);
                }
                record[4] = (byte)game.stageIndex;
                record[4] <<= 1;
                record[4] += game.soundOn;
                record[4] <<= 1;
                record[4] += game.spareCounterL;
                rs.addRecord(record, 0, record.length);
            } catch (Exception e) {
                System.out.println("Error:" + e.toString());
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    System.out.println("Error:" + e.toString());
                }
            }
        }
    }
}
