/*
 * Loads binary tables from a resource and keeps a cache per state and per cell that drives entity
 * animation and stat values. init sizes the cache and calls load, which checks a seven-byte
 * signature. It then reads records, slots and rows in that order from one stream, so the reads
 * must follow the file's layout. setStateSize must run for a state before any of its cells are
 * refreshed. refreshState or refreshStates then binds each cell to the record matching an entity's
 * group and id, copies its values and applies a first animation, after which applyState switches
 * animations as columns and actions change.
 */
import java.io.IOException;

import engine.game.Entity;
import engine.system.io.ResourceReader;

public class DataTableLoader {
    /**
     * Number of cells for each state index, set by setStateSize; every loop over a state's cells
     * uses it as the bound.
     */
    private static int[] stateCounts;
    /**
     * One CellState per cell for each state; a state's row stays null until setStateSize fills it.
     */
    private static CellState[][] stateCache;
    private static int stateCount;
    private static int recordCount;
    /**
     * Loaded records, searched by group and id in findRecord; a cell refers to one by the index it
     * keeps in fields[3].
     */
    private static RecordData[] records;
    private static int slotCount;
    /**
     * Each slot holds count triples flattened into one values array, read back through
     * getSlotEntry.
     */
    private static LayerData[] slots;
    private static int rowCount;
    private static int columnCount;
    /**
     * Indexed first by a record's rowIndex and then by a column; each entry pairs an animation
     * number with a kind.
     */
    private static CellData[] rows;

    private static final byte HEADER_LENGTH = 10;
    private static final String RESOURCE_PATH = "/rdataj.bin";

    public static final byte MODE_NONE = 0;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    public static final byte MODE_THREE = 3;

    public static final byte ACTION_ONE = 1;
    public static final byte ACTION_TWO = 2;

    public static final byte FLAG_FOUR = 4;
    public static final byte FLAG_EIGHT = 8;

    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;

    public static final byte LEVEL_ZERO = 0;
    public static final byte LEVEL_ONE = 1;
    public static final byte LEVEL_TWO = 2;
    public static final byte LEVEL_THREE = 3;

    public static final byte PHASE_ZERO = 0;
    public static final byte PHASE_ONE = 1;
    public static final byte PHASE_TWO = 2;
    public static final byte PHASE_THREE = 3;

    /**
     * Precondition: count covers every state index used later. Any IOException from load is
     * discarded, so tables that fail to load keep their earlier contents, or stay null on a first
     * run.
     */
    public static void init(int count) {
        stateCount = count;
        stateCounts = new int[stateCount];
        stateCache = new CellState[stateCount][];

        for (int s = 0; s < stateCount; s++) {
            stateCounts[s] = 0;
            stateCache[s] = null;
        }

        try {
            load(RESOURCE_PATH);
        } catch (IOException ex) {
            // load errors are ignored
        }
    }

    public static void load(String path) throws IOException {
        byte[] header = new byte[7];
        ResourceReader reader = new ResourceReader(path);
        // Only the signature is consumed here; the table readers continue from the stream position
        // right after it.
        reader.getStream().read(header, 0, header.length);

        // file signature
        boolean validHeader = header[0] == 83 && header[1] == 69 && header[2] == 82 &&
                header[3] == 79 && header[4] == 76 && header[5] == 69 && header[6] == 10;
        // On a signature mismatch no table is read, and earlier tables stay in place.
        if (validHeader) {
            readRecords(reader);
            readSlots(reader);
            readRows(reader);
        }

        reader.close();
    }

    private static void readRecords(ResourceReader reader) throws IOException {
        // recordCount takes the value even when it is zero or less, so findRecord then matches
        // nothing, while the records array is left as it was.
        recordCount = reader.readByte();
        if (recordCount <= 0) {
            return;
        }
        records = new RecordData[recordCount];
        for (int i = 0; i < recordCount; i++) {
            records[i] = new RecordData();
            // Field order for each record is type id, group as a short, id, row index, slot index
            // and value count, then that many ints; changing this order breaks every later read.
            records[i].typeId = reader.readId();
            records[i].group = reader.readShort();
            records[i].id = reader.readByte();
            records[i].rowIndex = reader.readByte();
            records[i].slotIndex = reader.readByte();
            records[i].valueCount = reader.readByte();
            records[i].values = new int[records[i].valueCount];
            for (int j = 0; j < records[i].valueCount; j++) {
                records[i].values[j] = reader.readInt();
            }
        }
    }

    private static void readSlots(ResourceReader reader) throws IOException {
        slotCount = reader.readByte();
        if (slotCount > 0) {
            slots = new LayerData[slotCount];
            for (int i = 0; i < slotCount; i++) {
                slots[i] = new LayerData();
                slots[i].count = reader.readByte();
                if (slots[i].count > 0) {
                    // Three shorts for each entry, so a count of 4 reads 12 values; a count of
                    // zero leaves values null.
                    int size = slots[i].count * 3;
                    slots[i].values = new int[size];
                    for (int j = 0; j < size; j++) {
                        slots[i].values[j] = reader.readShort();
                    }
                }
            }
        }
    }

    private static void readRows(ResourceReader reader) throws IOException {
        // Both counts come first; if either is zero or less, no entries are read.
        rowCount = reader.readByte();
        columnCount = reader.readByte();
        if (rowCount <= 0 || columnCount <= 0) {
            return;
        }

        // The outer array gets columnCount entries and each inner array rowCount entries, and
        // applyState indexes the inner arrays by its column argument, so that argument must stay
        // below rowCount.
        rows = new CellData[columnCount];
        for (int row = 0; row < columnCount; row++) {
            rows[row] = new CellData();
            rows[row].values = new int[rowCount];
            rows[row].kinds = new int[rowCount];
            for (int col = 0; col < rowCount; col++) {
                // Bytes arrive as interleaved value and kind pairs for each entry.
                rows[row].values[col] = reader.readByte();
                rows[row].kinds[col] = reader.readByte();
            }
        }
    }

    /**
     * Drops all cached arrays; init must run again before any state is used.
     */
    public static void reset() {
        stateCounts = null;
        stateCache = null;
        records = null;
        slots = null;
        rows = null;
    }

    /**
     * Replaces any cells the state had. Each new cell starts with no values and a valueCount of
     * zero, and must be bound to a record by refreshState or refreshStates before applyState or
     * any record lookup.
     */
    public static void setStateSize(int state, int size) {
        stateCounts[state] = size;
        stateCache[state] = new CellState[size];
        for (int i = 0; i < stateCounts[state]; i++) {
            stateCache[state][i] = new CellState();
            stateCache[state][i].valueCount = MODE_NONE;
            stateCache[state][i].values = null;
        }
    }

    /**
     * A linear scan that returns the first match, so duplicate group and id pairs resolve to the
     * lowest index; -1 means no match.
     */
    private static int findRecord(int group, int id) {
        for (int i = 0; i < recordCount; i++) {
            if (records[i].group == group && records[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * fields[3] holds the record index, fields[0] the last column and fields[1] the last action.
     * Nothing happens unless column or action differs from the cached pair, even when
     * forceAnimation is set. For KIND_ZERO the animation number grows with the action: base 6 with
     * ACTION_TWO gives 8 and halts.
     */
    private static void applyState(Entity entity, int state, int cell, int column, int action, boolean forceAnimation) {
        // fields[3] must hold a valid record index here; for a cell left at -1 by a failed lookup,
        // this indexing throws.
        int value = rows[records[stateCache[state][cell].fields[3]].rowIndex].kinds[column];
        int animation = rows[records[stateCache[state][cell].fields[3]].rowIndex].values[column];
        boolean halt = false;

        if (stateCache[state][cell].fields[0] != column || stateCache[state][cell].fields[1] != action) {
            stateCache[state][cell].fields[0] = column;
            stateCache[state][cell].fields[1] = action;

            if (value == KIND_ZERO) {
                if (action == ACTION_ONE) {
                    animation++;
                } else if (action == ACTION_TWO) {
                    animation += 2;
                    halt = true;
                } else if (action == MODE_THREE) {
                    animation += 2;
                }
            } else if (value == KIND_TWO) {
                if (action == ACTION_TWO) {
                    halt = true;
                }
            } else if (value == KIND_ONE) {
                if (action == ACTION_TWO) {
                    halt = true;
                } else if (action == MODE_NONE || action == ACTION_ONE) {
                    // For KIND_ONE, actions 0 and 1 keep the entity's current halted flag, so
                    // setHalted below writes the same flag back.
                    halt = entity.isHalted(cell);
                }
            }

            // forceAnimation calls setAnimation even when the entity already shows that number.
            if (forceAnimation || animation != entity.getAnimation(cell)) {
                entity.setAnimation(cell, animation, 0);
            }
            // Halt is written on every change, so a case that never sets it clears it; for
            // example, KIND_TWO with ACTION_ONE resumes a halted cell.
            entity.setHalted(cell, halt);
        }
    }

    public static void applyStateDefault(Entity entity, int state, int cell, byte column) {
        // Keeps the cached action and changes only the column; if that column is already cached,
        // nothing happens.
        applyState(entity, state, cell, column, stateCache[state][cell].fields[1], true);
    }

    public static void applyStateTo(Entity entity, int state, int cell, byte column, byte action) {
        applyState(entity, state, cell, column, action, true);
    }

    public static void applyStateQuiet(Entity entity, byte state, int cell, byte action) {
        // Keeps the cached column and changes only the action; without forcing, setAnimation runs
        // only when the number differs.
        applyState(entity, state, cell, stateCache[state][cell].fields[0], action, false);
    }

    public static int getCellValue(int state, int cell, int fieldIndex) {
        return stateCache[state][cell].fields[fieldIndex];
    }

    /**
     * Rebinds every cell of a state. Cached values are dropped for all cells first, but dead cells
     * are skipped, so their values stay null until they are refreshed.
     */
    public static void refreshStates(Entity entity, int state) {
        for (int i = 0; i < stateCounts[state]; i++) {
            stateCache[state][i].values = null;
            stateCache[state][i].valueCount = MODE_NONE;

            if (entity.isDead(i)) {
                continue;
            }

            // Zeroing the cached pair makes it differ from the column 0 and action 1 applied
            // below, so applyState always runs its change branch.
            stateCache[state][i].fields[0] = MODE_NONE;
            stateCache[state][i].fields[1] = MODE_NONE;
            // The index is cast to byte, so it stays exact only up to 127 records; -1 survives the
            // cast.
            stateCache[state][i].fields[3] = (byte) findRecord(entity.getGroup(i), entity.getId(i));

            if (stateCache[state][i].fields[3] == -1) {
                stateCache[state][i].valueCount = MODE_NONE;
                continue;
            }

            // Values are copied into a new array rather than shared, so setStateValue changes only
            // the cell while getRecordValue keeps returning the loaded number.
            stateCache[state][i].valueCount = records[stateCache[state][i].fields[3]].valueCount;

            if (stateCache[state][i].valueCount > 0) {
                int count = stateCache[state][i].valueCount;
                stateCache[state][i].values = new int[count];
                for (int j = 0; j < count; j++) {
                    stateCache[state][i].values[j] = records[stateCache[state][i].fields[3]].values[j];
                }
            }

            applyStateTo(entity, state, i, MODE_NONE, ACTION_ONE);
        }
    }

    /**
     * Single-cell form of refreshStates, with no dead check and no byte cast on the record index.
     */
    public static void refreshState(Entity entity, int state, int cell) {
        stateCache[state][cell].values = null;
        stateCache[state][cell].valueCount = MODE_NONE;
        stateCache[state][cell].fields[0] = MODE_NONE;
        stateCache[state][cell].fields[1] = MODE_NONE;
        stateCache[state][cell].fields[3] = findRecord(entity.getGroup(cell), entity.getId(cell));

        if (stateCache[state][cell].fields[3] == -1) {
            if (stateCache[state][cell].valueCount > 0) {
                stateCache[state][cell].values = null;
            }
            stateCache[state][cell].valueCount = MODE_NONE;
            return;
        }

        stateCache[state][cell].valueCount = records[stateCache[state][cell].fields[3]].valueCount;

        if (stateCache[state][cell].valueCount > 0) {
            int count = stateCache[state][cell].valueCount;
            // values was set to null at the start, so this always allocates a fresh array.
            if (stateCache[state][cell].values == null) {
                stateCache[state][cell].values = new int[count];
            }
            for (int j = 0; j < count; j++) {
                stateCache[state][cell].values[j] = records[stateCache[state][cell].fields[3]].values[j];
            }
        }

        applyStateTo(entity, state, cell, MODE_NONE, ACTION_ONE);
    }

    public static boolean inRange(int value, int min, int max) {
        // The range is half-open: value 10 with min 0 and max 10 is false.
        return value >= min && value < max;
    }

    // compares the doubled distance of the span centers with the summed sizes
    public static boolean inBounds(int pos1, int size1, int pos2, int size2) {
        // Example: spans at 0 and 10, both of size 10, give |0+0-10-10+0| = 20 <= 20, so touching
        // edges count; moving the second span to 11 gives 22, which fails.
        if (SpriteMath.abs(pos1 + pos1 - pos2 - pos2 + size1 - size2) <= size1 + size2) {
            return true;
        }
        return false;
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (inBounds(x1, w1, x2, w2) && inBounds(y1, h1, y2, h2)) {
            return true;
        }
        return false;
    }

    public static boolean inRect(int x, int y, int left, int top, int width, int height) {
        // Through inRange, the rectangle's right and bottom edges lie outside it.
        return inRange(x, left, left + width) && inRange(y, top, top + height);
    }

    public static boolean collides(Entity entity, int index, boolean usePrimary, Entity other, int otherIndex, boolean otherUsePrimary) {
        int left1;
        int top1;
        short width1;
        short height1;

        // usePrimary picks the box offsets and sizes, otherwise the hit ones; both offsets are
        // added to the entity position.
        if (usePrimary) {
            left1 = entity.getX(index) + entity.getBoxX(index);
            top1 = entity.getY(index) + entity.getBoxY(index);
            width1 = entity.getBoxWidth(index);
            height1 = entity.getBoxHeight(index);
        } else {
            left1 = entity.getX(index) + entity.getHitX(index);
            top1 = entity.getY(index) + entity.getHitY(index);
            width1 = entity.getHitWidth(index);
            height1 = entity.getHitHeight(index);
        }

        int left2;
        int top2;
        short width2;
        short height2;

        if (otherUsePrimary) {
            left2 = other.getX(otherIndex) + other.getBoxX(otherIndex);
            top2 = other.getY(otherIndex) + other.getBoxY(otherIndex);
            width2 = other.getBoxWidth(otherIndex);
            height2 = other.getBoxHeight(otherIndex);
        } else {
            left2 = other.getX(otherIndex) + other.getHitX(otherIndex);
            top2 = other.getY(otherIndex) + other.getHitY(otherIndex);
            width2 = other.getHitWidth(otherIndex);
            height2 = other.getHitHeight(otherIndex);
        }

        return overlaps(left1, top1, width1, height1, left2, top2, width2, height2);
    }

    public static int getStateValue(int state, int cell, int index) {
        return stateCache[state][cell].values[index];
    }

    public static void setStateValue(int state, int cell, int index, int value) {
        stateCache[state][cell].values[index] = value;
    }

    public static int getSlotValue(int state, int cell) {
        // The number of triples in the slot named by the cell's record.
        return slots[records[stateCache[state][cell].fields[3]].slotIndex].count;
    }

    public static int getSlotEntry(int state, int cell, int index, int sub) {
        // Triples are flattened, so index 2 with sub 1 reads values[7].
        return slots[records[stateCache[state][cell].fields[3]].slotIndex].values[index * 3 + sub];
    }

    public static int getRecordValue(int state, int cell, int index) {
        // Reads the loaded record value, which can differ from the cell's copy after
        // setStateValue.
        return records[stateCache[state][cell].fields[3]].values[index];
    }
}
