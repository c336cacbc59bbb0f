/*
 * Stand-in for the slave microcontroller wired to the module's COM1 (a device). It speaks the A4
 * protocol: frames 0xA4 ... 0xA3, payload as pairs of upper-case hex digits, CRC-8 (polynomial
 * 0x07 from 0xFF) last; frames with a bad CRC are ignored. 0x10 (IO) answers 0x90 with revision,
 * output state, Vin, Vbatt, Vcharge, button count and uptime; 0x14 answers 0x94 with four 16-bit
 * values; 0x31 (restart) and 0x32 (sleep) answer 0xB1 and 0xB2. It prints a line when the output
 * or LED modes it is sent change and when it is asked to restart or sleep. The system property
 * "com1.unplug" (seconds) unplugs COM1 that long after it is opened: nothing answers from then on.
 */
package org.microemu.cldc.comm;

import com.dornelia.utils.Crc8;
import com.dornelia.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

class SlaveMicrocontroller extends Thread {

    private static final int REVISION_H = 1;
    private static final int REVISION_L = 4;
    private static final int VIN = 12000;
    private static final int VBATT = 4100;
    private static final int VCHARGE = 0;
    private static final int PRESSURE = 0;

    final PipedInputStream toModule = new PipedInputStream();
    private final PipedOutputStream requests = new PipedOutputStream();
    private final PipedInputStream received = new PipedInputStream(requests);
    /** What the module writes reaches the slave at once, as on a serial line. */
    final OutputStream fromModule = new OutputStream() {
        public void write(int b) throws IOException {
            requests.write(b);
            requests.flush();
        }
    };
    private final PipedOutputStream replies = new PipedOutputStream(toModule);
    private final long started = System.currentTimeMillis();
    private final long unplugAfter = Long.getLong("com1.unplug", -1).longValue() * 1000;
    private int out = -1;
    private int ledOut = -1;
    private int ledGsm = -1;

    SlaveMicrocontroller() throws IOException {
        super("SlaveMicrocontroller");
        setDaemon(true);
        start();
    }

    public void run() {
        byte[] hex = new byte[260];
        int len = -1;
        try {
            for (int b; (b = received.read()) >= 0;) {
                if (b == 0xA4) {
                    len = 0;
                } else if (b == 0xA3 && len >= 0) {
                    byte[] frame = decode(hex, len);
                    if (frame != null && Crc8.countCrc8(frame, 0, frame.length) == 0 && !unplugged()) {
                        answer(frame);
                    }
                    len = -1;
                } else if (len >= 0 && len < hex.length) {
                    hex[len++] = (byte) b;
                }
            }
        } catch (IOException e) {
            // the module has closed the port
        }
    }

    private boolean unplugged() {
        return unplugAfter >= 0 && System.currentTimeMillis() - started >= unplugAfter;
    }

    private static byte[] decode(byte[] hex, int len) {
        if (len < 4 || len % 2 != 0) {
            return null;
        }
        byte[] frame = new byte[len / 2];
        for (int i = 0; i < frame.length; i++) {
            int high = Character.digit((char) hex[2 * i], 16);
            int low = Character.digit((char) hex[2 * i + 1], 16);
            if (high < 0 || low < 0) {
                return null;
            }
            frame[i] = (byte) (high << 4 | low);
        }
        return frame;
    }

    private void answer(byte[] frame) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        int cmd = frame[0] & 0xFF;
        if (cmd == 0x10 && frame.length >= 5) {
            if (frame[1] != out) {
                out = frame[1];
                System.out.println("SLAVE: output " + out);
            }
            if (frame[2] != ledOut || frame[3] != ledGsm) {
                ledOut = frame[2];
                ledGsm = frame[3];
                System.out.println("SLAVE: LED OUT=" + ledOut + " GSM=" + ledGsm);
            }
            reply.writeByte(0x90);
            reply.writeByte(REVISION_H);
            reply.writeByte(REVISION_L);
            reply.writeByte(0x02 | out);
            reply.writeShort(VIN);
            reply.writeShort(VBATT);
            reply.writeShort(VCHARGE);
            reply.writeByte(0);
            reply.writeInt((int) ((System.currentTimeMillis() - started) / 1000));
        } else if (cmd == 0x14) {
            reply.writeByte(0x94);
            reply.writeShort(VIN);
            reply.writeShort(VBATT);
            reply.writeShort(VCHARGE);
            reply.writeShort(PRESSURE);
        } else if (cmd == 0x31) {
            System.out.println("SLAVE: restarting the module");
            reply.writeByte(0xB1);
        } else if (cmd == 0x32) {
            System.out.println("SLAVE: module enters sleep");
            reply.writeByte(0xB2);
        } else {
            return;
        }
        try {
            Thread.sleep(5); // the reply's time on the wire at 115200 baud
        } catch (InterruptedException e) {
        }
        byte[] payload = bytes.toByteArray();
        replies.write(0xA4);
        replies.write((Utils.byteArrayToHexString(payload) + Utils.byteToHexString(Crc8.countCrc8(payload, 0, payload.length))).getBytes());
        replies.write(0xA3);
        replies.flush();
    }

}
