/*
 * A ByteArrayOutputStream that exposes its internal buffer and count without copying them. Its
 * toString gives a hex dump of the written bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class HexDumpStream extends ByteArrayOutputStream {
    public HexDumpStream(int initialSize) {
        super(initialSize);
    }

    /**
     * The array may be longer than getCount, and only its first getCount bytes hold written data.
     */
    public final byte[] getBuffer() {
        return this.buf;
    }

    public final int getCount() {
        return this.count;
    }

    public final String toString() {
        return ExpiringValue.hexDump(this.buf, 0, this.count);
    }
}
