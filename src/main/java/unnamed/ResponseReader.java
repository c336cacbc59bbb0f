/*
 * Collects modem output for an ATCommand into a text buffer and finds the end of a response by
 * matching the buffer against final result patterns. readResponse pulls data with nativeReadBytes.
 * When a pattern matches, it clears the buffer, records which pattern matched and calls
 * ATCommand.setState with 0. readUrcs appends text read through nativeReadUrc instead, and
 * takeText later drains it.
 */
package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

final class ResponseReader {

    private final UrcPattern[] patterns;
    private StringBuffer buffer;
    private byte[] readBuffer;
    private int matchIndex;
    private final ATCommand owner;





    private ResponseReader( ATCommand owner, byte unused ) {
        this.owner = owner;
        this.buffer = new StringBuffer(256);
        this.readBuffer = new byte[256];
        this.matchIndex = -1;
        // Index 0 is the CONNECT response, see isConnected()
        this.patterns = new UrcPattern[]{
                                         new UrcPattern("(\r\n)+CONNECT( \\d+((/\\D+)*))*(\r\n)+"),
                                         new UrcPattern("(\r\n)+(OK|ERROR|ABORTED)(\r\n)+"),
                                         new UrcPattern("(\r\n)+(BUSY|NO DIALTONE|NO CARRIER|NO ANSWER)(\r\n)+"),
                                         new UrcPattern("(\r\n)+\\+CM(E|S) ERROR: .+(\r\n)+"),
                                         new UrcPattern("(\r\n)+> $")
        };
    }

    /**
     * Returns everything buffered and resets the buffer and matchIndex, so isConnected is false
     * afterwards.
     */
    public final String takeText() {
        String text = this.buffer.toString();
        this.buffer.setLength(0);
        this.matchIndex = -1;
        return text;
    }

    public final int pendingLength() {
        return this.buffer.length();
    }

    public final boolean isConnected() {
        return this.matchIndex == 0;
    }

    public final void readUrcs() {
        this.fillBuffer(true);
    }

    /**
     * Returns null while no pattern matches and leaves the partial text in the buffer, so the next
     * call appends to it.
     */
    public final String readResponse() {
        this.fillBuffer(false);
        this.matchIndex = -1;
        String text;
        if(this.buffer.length() > 0) {
            text = this.buffer.toString();

            // Patterns are tried in array order and the first match wins. A CONNECT reply
            // therefore sets matchIndex to 0.
            for(int patternIndex = 0; patternIndex < this.patterns.length; ++patternIndex) {
                if(this.patterns[patternIndex].matches(text)) {
                    this.matchIndex = patternIndex;
                    this.buffer.setLength(0);
                    ATCommand.setState(this.owner, 0);
                    return text;
                }
            }
        }

        return null;
    }

    /**
     * Keeps reading while a read fills the whole 256-byte readBuffer, since more data may be
     * waiting. For example, reads of 256 and then 40 bytes append 296 characters. Bytes are
     * decoded as US-ASCII, falling back to the platform default. An IOException ends the loop and
     * keeps what was already appended.
     */
    private void fillBuffer( boolean isUrcMode ) {
        try {
            int bytesRead;
            do {
                if(isUrcMode) {
                    bytesRead = ATCommandHelper.nativeReadUrc(ATCommand.getHandle(this.owner), this.readBuffer, 0, this.readBuffer.length);
                } else {
                    bytesRead = ATCommandHelper.nativeReadBytes(ATCommand.getHandle(this.owner), this.readBuffer, 0, this.readBuffer.length);
                }

                if (bytesRead > 0) {
                    try {
                        this.buffer.append(new String(this.readBuffer, 0, bytesRead, "US-ASCII"));
                    } catch (UnsupportedEncodingException fallbackException) {
                        this.buffer.append(new String(this.readBuffer, 0, bytesRead));
                    }
                }
            } while(bytesRead >= this.readBuffer.length);
        } catch (IOException ignored) {

        }
    }

    ResponseReader( ATCommand owner ) {
        this(owner, (byte) 0);
    }
}
