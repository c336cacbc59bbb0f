/*
 * Tests A4Protocol against an in-process slave. The link's output stream records each query and at
 * once pipes a fixed reply back to the protocol. One test checks the query bytes and the fields
 * parsed from a good reply; the other checks that a reply with a bad CRC is dropped.
 */
package com.dornelia.gbgs5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dornelia.utils.TimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.After;
import org.junit.Test;

public class A4ProtocolTest {

    private static final String IO_QUERY = "\u00A4100002022C11EE\u00A3";
    private static final String IO_REPLY = "\u00A4900104022EE010040000050000003CDB\u00A3";

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private A4Protocol protocol;

    /** The link, with a slave that answers each query it is sent with the reply given. */
    private A4Protocol link(final String reply) throws IOException {
        final PipedOutputStream slave = new PipedOutputStream();
        ByteArrayOutputStream wire = new ByteArrayOutputStream() {
            // Only the array form of write is overridden, so the slave answers only when the
            // protocol writes a query as an array, and it pushes the whole reply on each such
            // write.
            public synchronized void write(byte[] query, int offset, int length) {
                sent.write(query, offset, length);
                try {
                    slave.write(reply.getBytes("ISO-8859-1"));
                    slave.flush();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // The protocol is started here, so every test must call link before stop() calls
        // stopRunning on it.
        protocol = new A4Protocol(new PipedInputStream(slave), wire);
        protocol.startRunning();
        return protocol;
    }

    @After
    public void stop() {
        protocol.stopRunning();
    }

    @Test
    public void aGoodReplyToTheIoQueryFillsTheFields() throws Exception {
        link(IO_REPLY).io(0, Slave.LD_AUTO, Slave.LD_AUTO, 44, 17);
        assertEquals(IO_QUERY, sent.toString("ISO-8859-1"));
        assertEquals(1, protocol.revisionH);
        assertEquals(4, protocol.revisionL);
        assertEquals(2, protocol.out2resp);
        assertEquals(12000, protocol.adVIn);
        assertEquals(4100, protocol.adVBatt);
        assertEquals(0, protocol.adVCharge);
        assertEquals(5, protocol.btnCnt);
        assertEquals(60, protocol.upTime);
    }

    @Test
    public void aReplyWithABadCrcIsDroppedAndTheQueryTimesOut() throws Exception {
        try {
            // Changing the last hex digit of the CRC makes the reply fail its check, so io gets no
            // accepted answer and throws TimeoutException.
            link(IO_REPLY.replace("DB\u00A3", "DC\u00A3")).io(0, Slave.LD_AUTO, Slave.LD_AUTO, 44, 17);
            fail("a reply with a bad CRC was taken");
        } catch (TimeoutException expected) {
            assertEquals(-1, protocol.revisionH);
        }
    }

}
