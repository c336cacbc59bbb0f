package com.dornelia.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream wrapper with handy methods to read 16-bit words.
 *
 */
public final class PrimitiveDataInputStream extends DataInputStream {

	/**
	 * Instantiate an object that will wrap the given input stream.
	 * 
	 * @param dis the stream to wrap.
	 */
    public PrimitiveDataInputStream(InputStream dis) {
        super(dis);
    }

	/**
	 * Read a (big-endian) word of upto 16 bits.
	 * 
	 * @return the word read.
	 * @exception IOException If reading from the stream fails.
	 */
	public final int readU16() throws IOException {
		// Bytes 0x12 then 0x34 give 0x1234. At end of stream read() returns -1, so the result is
		// negative instead of an exception.
		int msb = read() << 8;
		int	lsb = read();
		return (msb | lsb);
	}

	/**
	 * Read an unsigned byte.
	 *
	 * @return the byte read, 0 to 255.
	 * @exception IOException If reading from the stream fails.
	 */
	public final int readU8() throws IOException {
		return read();
	}

	/**
	 * Read a (big-endian) unsigned word of upto 32 bits.
	 *
	 * @return the word read.
	 * @exception IOException If reading from the stream fails.
	 */
	public final long readU32() throws IOException {
		return ((long) readU16() << 16) | readU16();
	}
}
