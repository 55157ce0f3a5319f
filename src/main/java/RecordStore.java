import javax.microedition.rms.RecordStoreException;

/**
 * Save slots over MIDP record stores: slot N is the store GameMenu2.SAVE_NAME + N, holding one
 * record. A record is written through one buffer: reset, begin, then writeByte and writeInt in
 * order (big-endian), then save.
 */
public class RecordStore {
    private static byte[] buffer;
    private static int position;

    public static void reset() {
        buffer = null;
        position = 0;
    }

    public static void begin(int size) {
        buffer = new byte[size];
        position = 0;
    }

    public static void writeByte(byte value) {
        buffer[position++] = value;
    }

    public static void writeInt(int value) {
        writeByte((byte) (value >> 24));
        writeByte((byte) (value >> 16));
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public static byte[] getBuffer() {
        return buffer;
    }

    public static void save(byte[] data, byte slot) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(GameMenu2.SAVE_NAME + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns size bytes of the slot's record. When the slot was never saved the first byte is -1.
     */
    public static byte[] load(byte slot, int size) {
        byte[] data = new byte[size];
        data[0] = -1;
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(GameMenu2.SAVE_NAME + slot, false);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                System.arraycopy(record, 0, data, 0, Math.min(size, record.length));
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            // no such slot yet
        }
        return data;
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | (b3 & 0xff);
    }
}
