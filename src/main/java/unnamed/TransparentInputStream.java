/*
 * An InputStream over the ATCommand connection that works only while the owner's state is 3, which
 * the error messages call transparent data mode. Reads synchronize on the owner's lock and go
 * through nativeReadBytes. When no data is ready they wait on that lock, so they resume only when
 * the lock is notified.
 */
package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;
import java.io.InputStream;

final class TransparentInputStream extends InputStream {

    private byte[] singleByte;
    private final ATCommand owner;


    private TransparentInputStream( ATCommand owner, byte unused ) {
        this.singleByte = new byte[1];
        this.owner = owner;
    }

    public final int read() throws IOException {
        int bytesRead;
        if((bytesRead = this.read(this.singleByte, 0, 1)) < 0) {
            return bytesRead;
        } else {
            // Maps the signed byte to the 0-255 range that InputStream requires, e.g. -1 gives
            // 127+128 = 255.
            return this.singleByte[0] >= 0 ?(this.singleByte[0] & 127):((this.singleByte[0] & 127) + 128);
        }
    }

    public final int read( byte[] buffer ) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    public final int read( byte[] buffer, int offset, int length ) throws IOException {
        synchronized(ATCommand.getLock(this.owner)) {
            if (ATCommand.getState(this.owner) != 3 ) {
                throw new IOException("ATCommand class instance is not in transparent data mode");
            } else {
                int result;
                // Blocks until data arrives or transparent mode is left
                do {
                    result = ATCommandHelper.nativeReadBytes(ATCommand.getHandle(this.owner), buffer, offset, length );
                    if (result <= 0) {
                        try {
                            ATCommand.getLock(this.owner).wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // After a wakeup, the read returns -1 (end of stream) if the mode was left,
                    // and otherwise retries. Interrupts are ignored and also lead to a retry.
                    if (result <= 0 && ATCommand.getState(this.owner) != 3) {
                        return -1;
                    }
                } while (result <= 0);

                return result;
            }
        }
    }

    public final long skip(long bytesToSkip) throws IOException {
        synchronized(ATCommand.getLock(this.owner)) {
            long remainingBytes;
            // Skips by single-byte reads under the lock and stops early at end of stream. It
            // returns the count actually skipped, which is 0 for a zero or negative request.
            for (remainingBytes = bytesToSkip; remainingBytes > 0L && this.read() >= 0; remainingBytes -= 1L) {
            }
            return bytesToSkip - remainingBytes;
        }
    }

    public final int available() throws IOException {
        synchronized(ATCommand.getLock(this.owner)) {
            // Throws outside state 3, just as read does.
            if (ATCommand.getState(this.owner) != 3) {
                throw new IOException("ATCommand class instance is not in transparent data mode");
            } else {
                return ATCommandHelper.nativeAvailableBytes(ATCommand.getHandle(this.owner));
            }
        }
    }

    TransparentInputStream( ATCommand owner ) {
        this(owner, (byte) 0);
    }
}
