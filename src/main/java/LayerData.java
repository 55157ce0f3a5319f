/**
 * A slot of /rdataj.bin: count triples of values, flattened.
 */
public class LayerData {
    public int count;
    public int[] values;
}
