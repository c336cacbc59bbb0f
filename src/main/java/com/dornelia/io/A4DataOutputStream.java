/*
 * Writes A4 protocol frames. begin sends the 0xA4 start byte and the command. Each writeU8 sends
 * one byte as two uppercase ASCII hex digits and folds it into a running CRC8. end sends that CRC
 * the same way, then the 0xA3 end byte. Calls must go begin, writeU8 any number of times, then
 * end, because only begin resets crc8.
 */
package com.dornelia.io;

import com.dornelia.utils.Crc8;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Basic DataOutputStream extension supporting specific A4 protocol features
 */
public class A4DataOutputStream extends DataOutputStream {

    private static final int PROTO_STX = 0xA4;
    private static final int PROTO_ETX = 0xA3;

    protected int crc8;

//-----------------------------------------------------------------------------

    public A4DataOutputStream(OutputStream out) {
        super(out);
    }

//-----------------------------------------------------------------------------

    public void begin(int cmd) throws IOException {
        // Seeds the checksum so it covers the command and every payload byte of this frame, but
        // not the raw start byte.
        crc8 = 0xFF;
        write(PROTO_STX);
        writeU8(cmd);
    }

//-----------------------------------------------------------------------------

    public void end() throws IOException {
        writeU8(crc8);
        write(PROTO_ETX);
    }

//-----------------------------------------------------------------------------

    public void writeU8(int value) throws IOException {
        crc8 = Crc8.update(crc8, value);
        int bh = (value >> 4) & 0x0F;
        // Maps a nibble to its ASCII hex digit: 5 becomes 0x35 ('5') and 11 becomes 0x42 ('B').
        // Only the low 8 bits of value reach the output.
        bh += (bh <= 9) ? 0x30 : 0x37;
        int bl = value & 0x0F;
        bl += (bl <= 9) ? 0x30 : 0x37;
        write(bh);
        write(bl);
    }

}
