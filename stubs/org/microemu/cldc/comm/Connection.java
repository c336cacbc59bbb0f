/*
 * Stand-in for the GSM module's serial ports, which MicroEmulator does not have: its ConnectorImpl
 * loads org.microemu.cldc.<scheme>.Connection for "comm:". USB0 is the console terminal: it reads
 * this process's standard input and writes to its standard output; like a serial port it never
 * ends, so a read waits at the end of the input. COM1 is wired to the slave microcontroller
 * stand-in (SlaveMicrocontroller). Any other port fails with IOException.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, CommConnection {

    private InputStream in;
    private OutputStream out;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        String port = name.substring(name.indexOf(':') + 1);
        if (port.indexOf(';') >= 0) {
            port = port.substring(0, port.indexOf(';'));
        }
        if (port.equals("USB0")) {
            in = new TerminalInputStream();
            out = System.out;
        } else if (port.equals("COM1")) {
            SlaveMicrocontroller slave = new SlaveMicrocontroller();
            in = slave.toModule;
            out = slave.fromModule;
        } else {
            throw new IOException("No such serial port: " + port);
        }
        return this;
    }

    public InputStream openInputStream() {
        return in;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
    }

    public OutputStream openOutputStream() {
        return out;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(out);
    }

    public int getBaudRate() {
        return 115200;
    }

    public int setBaudRate(int baudrate) {
        return 115200;
    }

    public void close() {
    }

    /** Standard input that waits for more, interruptibly, instead of ending. */
    private static class TerminalInputStream extends InputStream {

        public int read() throws IOException {
            try {
                while (System.in.available() == 0) {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            return System.in.read();
        }

    }

}
