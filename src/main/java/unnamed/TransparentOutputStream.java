package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream for the transparent data mode of its ATCommand. Every write re-checks that the
 * session is in state 3 before bytes go to the native layer.
 */
final class TransparentOutputStream extends OutputStream {
    /** Writes the whole byte array, same as write(data, 0, data.length).<br>
     * @param data byte array to be sent.
     * @exception IOException if the ATCommand instance is not in transparent data mode */
    public final void write(byte[] data) throws IOException {
        if (data == null) throw new NullPointerException();
        write(data, 0, data.length);
    }

    /** Buffer used to send a single byte. */
    private byte[] single = new byte[1];

    public final void write(int ch) throws IOException {
        // Only the low 8 bits are sent, so 0x141 is sent as 0x41.
        single[0] = (byte) ch;
        write(single, 0, 1);
    }

    /** The TransparentOutputStream.write(byte[], int, int) method works like the
     * OutputStream write(byte[], int, int) method but requires a transparent data mode.<br>
     * This call might throw an NullPointerException, IndexOutOfBoundsException and IOException.
     * @param data byte array data to be sent to modem or the >>>terminal<<<.
     * @exception IOException if the ATCommand instance is not in transparent data mode */
    public final void write(byte[] data, int offset, int length) throws IOException {
        if (data == null) throw new NullPointerException();
        // The last test catches int overflow: offset 10 with length Integer.MAX_VALUE wraps to a
        // negative sum.
        if (offset < 0 || offset > data.length || length < 0 || offset + length > data.length || offset
                + length < 0) throw new IndexOutOfBoundsException();
        // state 3 is the transparent data mode
        if (ATCommand.getState(session) != 3) throw new IOException(
                "ATCommand class instance is not in transparent data mode");
        // A zero-length write still has to pass the state check, but it makes no native call.
        if (length > 0) ATCommandHelper.nativeSendBytes(ATCommand.getHandle(session), data, offset, length);
    }

    /** Does nothing. */
    public final void flush() {
    }

    /** Reference to our parent ATCommand. */
    private final ATCommand session;

    /** Create a new TransparentOutputStream.<br>
     * @param session reference to our parent <code>ATCommand</code> */
    TransparentOutputStream(ATCommand session) {
        this.session = session;
    }
}
