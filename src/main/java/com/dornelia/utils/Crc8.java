package com.dornelia.utils;

/**
 * CRC-8 of the A4 protocol: polynomial 0x07, MSB first, no reflection, no final XOR, so a frame
 * followed by its own CRC counts to 0.
 */
public class Crc8 {

    private static final int POLYNOMIAL = 0x07;

//-----------------------------------------------------------------------------

    public static int update(int crc, int value) {
        crc ^= value & 0xFF;
        for (int i = 0; i < 8; i++) {
            crc = ((crc & 0x80) != 0) ? (crc << 1) ^ POLYNOMIAL : crc << 1;
        }
        return crc & 0xFF;
    }

//-----------------------------------------------------------------------------

    public static int countCrc8(byte[] src, int offset, int len) {
        int crc = 0xFF;
        for (int i = offset; i < offset + len; i++) {
            crc = update(crc, src[i]);
        }
        return crc;
    }

}
