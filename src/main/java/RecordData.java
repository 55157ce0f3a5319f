/**
 * One record of /rdataj.bin: the entity type it serves, found by (group, id); the row of
 * animation numbers and the slot it uses; its default values.
 */
public class RecordData {
    public String typeId;
    public int group;
    public int id;
    public int rowIndex;
    public int slotIndex;
    public int valueCount;
    public int[] values;
}
