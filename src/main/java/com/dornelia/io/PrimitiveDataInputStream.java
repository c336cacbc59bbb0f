package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream wrapper with handy methods to read 16-bit words.
 *
 */
public final class WordInputStream extends DataInputStream {

	/**
	 * Instantiate an object that will wrap the given input stream.
	 * 
	 * @param dis the stream to wrap.
	 */
    public WordInputStream(InputStream dis) {
        super(dis);
    }

	/**
	 * Read a (big-endian) word of upto 16 bits.
	 * 
	 * @return the word read.
	 * @exception IOException If reading from the stream fails.
	 */
	public final int readWord() throws IOException {
		// Bytes 0x12 then 0x34 give 0x1234. At end of stream read() returns -1, so the result is
		// negative instead of an exception.
		int msb = read() << 8;
		int	lsb = read();
		return (msb | lsb);
	}
}
