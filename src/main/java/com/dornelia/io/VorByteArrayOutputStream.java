/*
 * Byte buffer that adds direct access to its storage and count, a hex dump for logs, and a
 * length-prefixed, zero-terminated string encoding.
 */
package com.dornelia.io;

import com.dornelia.utils.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Simple ByteArrayOutputStream extension with minumum overhead, but more features
 *
 */
public class VorByteArrayOutputStream extends ByteArrayOutputStream {
    
    public VorByteArrayOutputStream(int size) {
        super(size);
    }
    
//-----------------------------------------------------------------------------
    
    public byte[] getByteArray() {
        // Returns the internal array itself, not a copy. Only the first getCount() bytes are
        // valid, and later writes may replace it with a larger array.
        return buf;
    }
    
//-----------------------------------------------------------------------------
    
    public int getCount() {
        return count;
    }
    
//-----------------------------------------------------------------------------
    
    public String toString() {
        return Utils.pckt2str(buf, 0, count);
    }
    
//-----------------------------------------------------------------------------
    
    public void writeString(String src) throws Exception {
        int len = src.length();
        // The length prefix counts characters. Up to 254 it takes one byte; longer strings get 255
        // and then the length low byte first, so 300 is written as 255, 0x2C, 0x01.
        if (len <= 254) {
            write(len);
        } else if (len > 65535) {
            throw new Exception("String too long to be encoded");
        } else {
            write(255);
            write(len & 0xFF);
            write((len >> 8) & 0xFF);
        }
        byte[] bf = src.getBytes();
        for (int i = 0; i < bf.length; i++) {
            write(bf[i]);
        }
        // A zero byte ends every encoded string, after the default-charset bytes of its body.
        write(0);
    }

}
