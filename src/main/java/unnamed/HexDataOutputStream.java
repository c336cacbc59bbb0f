package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class HexDataOutputStream extends DataOutputStream {
    private int crc8;

    public HexDataOutputStream(OutputStream output) {
        super(output);
    }

    public final void writeHeader(int cmd) throws IOException {
        this.crc8 = 255;
        this.write(164);
        this.writeHexByte(cmd);
    }

    public final void writeTrailer() throws IOException {
        // writeHeader always sets crc8 to 255, and that is the value written here.
        this.writeHexByte(this.crc8);
        this.write(163);
    }

    // Writes the byte as two uppercase ASCII hex digits
    public final void writeHexByte(int value) throws IOException {
        int highNibble;
        // 48 is '0', and 55 + 10 is 'A'. For example, nibble 3 gives '3' and nibble 12 gives 'C'.
        int highChar = (highNibble = value >> 4 & 15) + (highNibble <= 9?48:55);
        int lowNibble;
        int lowChar = (lowNibble = value & 15) + (lowNibble <= 9?48:55);
        this.write(highChar);
        this.write(lowChar);
    }
}
