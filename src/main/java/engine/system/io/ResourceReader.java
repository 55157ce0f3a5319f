package engine.system.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled binary resource front to back: bytes, big-endian shorts and ints, and ids
 * stored as modified UTF-8 with a two-byte length, as DataOutputStream.writeUTF writes them.
 */
public class ResourceReader {
    private final DataInputStream stream;

    /**
     * A path that names no resource throws IOException, so callers treat it like a failed read.
     */
    public ResourceReader(String path) throws IOException {
        InputStream in = ResourceReader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        stream = new DataInputStream(in);
    }

    public InputStream getStream() {
        return stream;
    }

    public byte readByte() throws IOException {
        return stream.readByte();
    }

    public short readShort() throws IOException {
        return stream.readShort();
    }

    public int readInt() throws IOException {
        return stream.readInt();
    }

    public String readId() throws IOException {
        return stream.readUTF();
    }

    /**
     * Safe to call twice: DataTableLoader closes early on an empty record table and again at the
     * end.
     */
    public void close() {
        try {
            stream.close();
        } catch (IOException ex) {
            // nothing left to release
        }
    }
}
