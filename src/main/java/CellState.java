/**
 * DataTableLoader's per-entity cache. fields: [0] the column last applied, [1] the action last
 * applied, [3] the index of the entity's record (-1 when none); values: a copy of the record's
 * values, valueCount long.
 */
public class CellState {
    public int[] fields = new int[4];
    public int valueCount;
    public int[] values;
}
