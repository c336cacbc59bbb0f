package com.dornelia.gbgs5;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.dornelia.io.PrimitiveDataInputStream;
import com.dornelia.io.VorByteArrayInputStream;

import unnamed.ATResponseBuffer;
import unnamed.Checksum;
import unnamed.ExpiringValue;
import unnamed.HexDataOutputStream;
import unnamed.HexDumpStream;
import unnamed.ResponseTimeoutException;

/**
 * Reads packets framed by 0xA4 and 0xA3 whose body is ASCII hex, and sends one command at a time,
 * blocking until a reply with a valid checksum arrives or the timeout expires.
 */
public final class SerialPacketThread extends Thread {

	private boolean running = false;

	/**
	 * Parsed data packet information
	 */

	public int outResponse = 0x00;
	/**
	 * Integer.MIN_VALUE marks "no reply parsed yet"; only a 0x90 reply to queryStatus overwrites
	 * these.
	 */
	public int vIn = 0x80000000;
	public int vBatt = 0x80000000;
	public int vCharge = 0x80000000;
	public int buttonCount = -1;
	public long upTime = -1;

	/**
	 * Low-level I/O
	 */

	private int logLevel = 5;
	private InputStream input = null;
	private OutputStream output = null;

	/**
	 * Messaging between the receiver thread and the sender
	 */

	private int timeoutMs;
	/**
	 * At most 260 hex characters are buffered, so at most 130 decoded bytes land here.
	 */
	private byte[] decodedBuffer = new byte[260];
	private int decodedLength;
	private boolean ackReceived;

	/**
	 * Command sending
	 */

	private HexDumpStream outBuffer = new HexDumpStream(260);
	private HexDataOutputStream writer = new HexDataOutputStream(outBuffer);

	/**
	 * Receiving
	 */

	// Backing buffer of the stream the reply data is read from.
	private byte[] inBuffer = new byte[260];
	private VorByteArrayInputStream decoder = new VorByteArrayInputStream(inBuffer);
	private PrimitiveDataInputStream reader = new PrimitiveDataInputStream(decoder);

	public SerialPacketThread(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;

		// Longest time sendPacket waits for a reply, in milliseconds.
		timeoutMs = 1000;
	}

	public final void begin() {
		running = true;
		start();
	}

	public final void halt() {
		running = false;
	}

	private void logMessage(String message, int level) {
		if (logLevel >= level) {
			ATResponseBuffer.log("@A4", message);
		}
	}

	/**
	 * Receiver and packet parser
	 */

	public final void run() {
		byte[] binaryBuffer = new byte[260];
		int bytesReceived = 0;
		boolean receiving = false;

		while (running) {
			try {
				// blocks until input available
				int data = input.read();

				if (data == -1) {
					break;
				}

				// Convert the byte to a valid unsigned byte value (0 - 255)
				if (data < 0) {
					data += 256;
				}

				// A start byte at any point discards a partial packet and begins a new one.
				if (data == 0xA4) { // packet start
					receiving = true;
					bytesReceived = 0;

				} else if (receiving && data == 0xA3) { // packet stop

					// Decode the hex string (ASCII) received into binary bytes.

					int byteOut = 0;
					// Two hex characters make one byte, so "1F" gives 0x1F; an odd trailing
					// character is dropped.
					int loopLength = bytesReceived / 2;
					decodedLength = 0;

					for (int i = 0; i < loopLength; i++) {
						int b1 = binaryBuffer[byteOut++];
						// Maps '0'-'9' to 0-9 and uppercase 'A'-'F' to 10-15, e.g. 'B' (66) - 55 =
						// 11.
						int b1n = b1 - (b1 <= 57 ? 48 : 55);
						int b2 = binaryBuffer[byteOut++];
						int b2n = b2 - (b2 <= 57 ? 48 : 55);

						decodedBuffer[i] = (byte)((b1n << 4) | b2n);
						decodedLength++;
					}

					// CRC calculation
					int crc = Checksum.calculate(decodedBuffer, 0, decodedLength);

					// Only a packet whose checksum computes to zero is handed to the sender;
					// others are logged and dropped.
					if (crc == 0) {
						// Indicate to the waiting sender that the data has been received
						synchronized (decodedBuffer) {
							ackReceived = true;
							decodedBuffer.notify();
						}

					} else {
						logMessage("[ERROR] - Received packet with invalid CRC" +
								" - raw: " + ExpiringValue.hexDump(binaryBuffer, 0, bytesReceived), 2);
						logMessage("[ERROR] - Received packet with invalid CRC" +
								" - decoded: " + ExpiringValue.hexDump(decodedBuffer, 0, decodedLength), 2);
					}

				} else if (receiving) {
					binaryBuffer[bytesReceived++] = (byte)data;

					// if the buffer is full but the receiving flag is still true we must reset it!
					if (bytesReceived >= binaryBuffer.length) {
						// An overlong packet is abandoned; bytes are ignored until the next start
						// byte.
						receiving = false;
					}
				}

			} catch (Exception exc) {
				// Errors never end the loop; the 100 ms pause keeps repeated failures from
				// spinning.
				try {
					sleep(100);

				} catch (InterruptedException exc2) {
				}
			}
		}

		logMessage("Thread finished.", 4);
	}

	/**
	 * Synchronized so only one command is in flight; ackReceived is cleared before writing so an
	 * earlier reply does not count for this one.
	 */
	private synchronized void sendPacket(HexDumpStream buffer) throws IOException, InterruptedException {
		ackReceived = false;

		output.write(buffer.getBuffer(), 0, buffer.getCount());

		synchronized (decodedBuffer) {
			decodedBuffer.wait(timeoutMs);

			if (!ackReceived) {
				throw new ResponseTimeoutException("Timeout");
			}
			// Exposes the reply to reader for the calling command to parse.
			decoder.copyFrom(decodedBuffer, 0, decodedLength);
		}
	}

	////////////////////////////////////////////////////////////////////////
	// COMMANDS
	////////////////////////////////////////////////////////////////////////

	/**
	 * Query Status
	 *
	 * Sends command 0x10 with the output state, the two LED modes and the two RS485 settings.
	 * On a 0x90 reply the output state, the three voltages, the button count and the uptime are
	 * stored.
	 */

	final void queryStatus(int outState, int ledOut, int ledGsm, int rs485Baud, int rs485Set) throws IOException, InterruptedException {
		// Holding outBuffer across building, sending and parsing keeps another command from
		// replacing the reply before it is read.
		synchronized (outBuffer) {
			outBuffer.reset();

			writer.writeHeader(0x10);
			writer.writeHexByte(outState);
			writer.writeHexByte(ledOut);
			writer.writeHexByte(ledGsm);
			writer.writeHexByte(rs485Baud);
			writer.writeHexByte(rs485Set);
			writer.writeTrailer();
			sendPacket(outBuffer);

			// The return data should be in a PrimitiveDataInputStream.
			if (this.reader.read() == 0x90) {
				this.reader.read(); // skipped
				this.reader.read(); // skipped
				this.reader.read(); // skipped
				this.outResponse = this.reader.read();
				this.vIn = this.reader.readU16();
				this.vBatt = this.reader.readU16();
				this.vCharge = this.reader.readU16();
				this.buttonCount = this.reader.read();
				// Four bytes, most significant first: 00 00 01 2C gives 300. The shift is done in
				// int, so a first byte of 0x80 or more yields a negative value.
				this.upTime = ((this.reader.read() << 24) | (this.reader.read() << 16) | (this.reader.read() << 8) | this.reader.read());
			}
		}
	}

	/**
	 * Request Modem Restart
	 *
	 * Sends command 0x31 and reads the reply code.
	 */

	final void requestRestart() throws IOException, InterruptedException {
		synchronized (outBuffer) {
			outBuffer.reset();

			writer.writeHeader(0x31);

			writer.writeHexByte(0x01);

			writer.writeTrailer();

			sendPacket(outBuffer);

			this.reader.read();
		}
	}

	/**
	 * Request Modem Sleep
	 *
	 * Sends command 0x32 and reads the reply code.
	 */

	final void requestSleep() throws IOException, InterruptedException {
		synchronized (outBuffer) {
			outBuffer.reset();

			writer.writeHeader(0x32);

			writer.writeHexByte(0x01);

			writer.writeTrailer();

			sendPacket(outBuffer);

			this.reader.read();
		}
	}

}
