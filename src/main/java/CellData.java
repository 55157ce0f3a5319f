/**
 * A row of /rdataj.bin: for each column, the base animation number (values) and how actions
 * turn it (kinds: DataTableLoader.KIND_ZERO, KIND_ONE, KIND_TWO).
 */
public class CellData {
    public int[] values;
    public int[] kinds;
}
