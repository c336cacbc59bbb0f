package com.dornelia.io;

import com.dornelia.utils.Utils;

import java.io.ByteArrayInputStream;

/**
 * Like a ByteArrayInputStream with increased reuse capabilities.
 *
 * It is possible to reuse the buffer with fewer allocations.
 *
 */
public final class VorByteArrayInputStream extends ByteArrayInputStream  {

	/**
	 * Create an instance on the specified buffer.<br>
	 * The length of the buffer is the capacity of the stream.
	 *
	 * @param buffer Initial stream buffer.
	 */
    public VorByteArrayInputStream(byte[] buffer) {
        super(buffer);
    }
	
   /**
	* Reload the stream using the specified buffer instead.
	*
	* The number of bytes specified in <code>length</code> has to be less or
	* equal to the capacity specified when creating the stream object.<br>
	* This number of bytes is then copied to the internal buffer of the stream.
	*
	* @param buffer The buffer with stream data.
	* @param offset Ignored; data is always copied from index 0.
	* @param length Number of data bytes.
	*/
    public final void copyFrom(byte[] buffer, int offset, int length) {
        // Copying always starts at index 0 and ignores offset. A length above the capacity set in
        // the constructor throws IndexOutOfBoundsException.
        System.arraycopy(buffer, 0, buf, 0, length);
        // Resetting count, pos and mark makes reading and reset() start again at index 0.
        count = length;
        pos = 0;
        mark = 0;
	}

    public final String toString() {
        // Only the count valid bytes are dumped, not the whole buffer.
        return Utils.pckt2str(buf, 0, count);
    }
}
