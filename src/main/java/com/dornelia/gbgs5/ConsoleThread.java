/*
 * Runs one background thread that opens the USB serial port, reads CR/LF-terminated lines and,
 * once "console" is typed, dispatches each line by its first letter. The letters run AT commands,
 * output and LED control, calibration files, dumps, sleep, watchdog reset and reboot. A read error
 * closes the port so the next pass reopens it, while other exceptions are only logged.
 * setCommandHandler and setInfoLines must be called before 'a' or 'i' is used, because both fields
 * are dereferenced without a check. halt clears the flag that the loop tests at the top of each
 * pass.
 */
package com.dornelia.gbgs5;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.dornelia.utils.FileUtils;

import unnamed.ATResponseBuffer;
import unnamed.ExpiringValue;
import unnamed.SyncSession;
import unnamed.Watchdog;

/**
 * This thread serves console commands received over the USB serial port.
 *
 */
public final class ConsoleThread extends Thread {

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static ConsoleThread instance = null;

	/**
	 * Set by startConsole and cleared by halt or by the 'q' command; the loop only tests it
	 * between lines.
	 */
	private boolean running;
	private SyncSession commandHandler;
	private Vector infoLines;
	private CommConnection connection;
	private InputStream input;

	public static ConsoleThread getInstance() {
		if (instance == null) {
			instance = new ConsoleThread();
		}
		return instance;
	}

	public final void startConsole() {
		this.running = true;
		start();
	}

	public final void halt() {
		this.running = false;
		this.interrupt();
	}

	/**
	 * Lower levels are more important: levels 0, 2 and 4 are logged, while 5 and above are
	 * dropped.
	 */
	private static void logMessage(String message, int logLevel) {
		if (4 >= logLevel) { ATResponseBuffer.log("@Console", message); }
	}

	public final void setCommandHandler(SyncSession commandHandler) {
		this.commandHandler = commandHandler;
	}

	public final void run() {
		String line;
		// Kept local to the thread, so command mode resets to off whenever the thread is started
		// again.
		boolean consoleMode = false;

		logMessage("Thread started", 0);

		connection = null;

		while (running) {
			try {
				if (connection == null) {
					String url = "comm:USB0;baudrate=115200;autocts=on;autorts=on";
					logMessage("Opening connection for Console - " + url, 4);
					// Opened once and kept across iterations; a read error or end of stream closes it
					// and the next pass opens it again.
					connection = (CommConnection)Connector.open(url, Connector.READ_WRITE, true);
					input = connection.openInputStream();
				}

				if (!consoleMode) {
					System.out.println("Enter 'console'<cr> to enter command mode.");
				}

				line = readLine(input);

				if (!consoleMode) {
					if (line.equalsIgnoreCase("console")) {
						consoleMode = true;
						// Replacing the line with "-" makes this same pass fall through to the
						// default case and print the help text.
						line = "-";
					}
				}

				if (consoleMode) {
					char command;

					if (line.length() > 0) {
						command = line.charAt(0);
					} else {
						// An empty line maps to '-', which matches no case, so the help text is
						// printed.
						command = '-';
					}

					switch (Character.toLowerCase(command)) {
					case 'q': { // quit
						System.out.println("Quit JAVA application.");
						Watchdog.rebootDevice();
						this.running = false;
						break;
					}
					case 'i': { // info
						// Prints the vector given to setInfoLines; each element must be a String
						// or the cast throws.
						for (int i = 0; i < infoLines.size(); i++) {
							System.out.println((String)infoLines.elementAt(i));
						}
						break;
					}
					case 'a': { // AT command
						// Only "AT" or "at" passes this check, so "At..." reaches the error
						// branch. A CR is appended before sending, and the reply is printed as
						// returned.
						if (line.startsWith("AT") || line.startsWith("at")) {
							String response = commandHandler.sendCommand(line + "\r");
							System.out.println(response);
						} else {
							System.out.println("ERROR - AT command must begin with 'at'");
						}
						break;
					}
					case 'x': { // Sleep
						System.out.println("Entering sleep mode ...");
						SlaveThread.getInstance().enterSleepMode();
						break;
					}
					case 'w': { // Watchdog Reset
						System.out.println("Sending command to HW Watchdog to reset ...");
						SlaveThread.getInstance().requestWatchdogReset();
						break;
					}
					case 'o': { // Switch output
						// Drops the command letter, so "o2,1" leaves "2,1". If its first two
						// fields parse to 2 and 1, the state 1 is sent to setOutput with output
						// index 0. A missing second field throws and is caught by the generic
						// handler below.
						String commandLine = line.substring(1);
						Vector values = ExpiringValue.parseCsv(commandLine);
						String response = "ERROR - invalid index, available 0 and 2";
						int index = Integer.parseInt((String)values.elementAt(0));
						if (index == 0 || index == 2) {
							int state = Integer.parseInt((String)values.elementAt(1));
							response = SlaveThread.getInstance().setOutput(0, state);
						}
						System.out.println(response);
						break;
					}
					case 'l': { // LED switch OUT, GSM
						String commandLine = line.substring(1);
						Vector values = ExpiringValue.parseCsv(commandLine);
						String response;
						// For "l1,3" the first override is enabled with mode 3. For "l2" alone,
						// blinkType stays -1 and the second override is turned off with mode 2.
						int led = Integer.parseInt((String)values.elementAt(0));
						int blinkType;
						if (values.size() > 1) {
							blinkType = Integer.parseInt((String)values.elementAt(1));
						} else {
							blinkType = -1;
						}
						if (led == 1) {
							if (blinkType == -1) {
								SlaveThread.getInstance().setOverrideFirst(false, 2);
							} else {
								SlaveThread.getInstance().setOverrideFirst(true, blinkType);
							}
							response = "OK";
						} else if (led == 2) {
							if (blinkType == -1) {
								SlaveThread.getInstance().setOverrideSecond(false, 2);
							} else {
								SlaveThread.getInstance().setOverrideSecond(true, blinkType);
							}
							response = "OK";
						} else {
							response = "ERROR - invalid index, available 1 (OUT) and 2 (GSM)";
						}
						System.out.println(response);
						break;
					}
					case 'c': { // Show Configuration
						Config.logCurrentConfig();
						break;
					}
					case 'f': { // factory calibration file - [index,]
						String commandLine = line.substring(1);

						Vector values = ExpiringValue.parseCsv(commandLine);
						String fileRoot = "file:///A:/factory_calibration/";
						FileConnection fc = null;

						// Strips the trailing slash so the directory itself is opened. It is then
						// created if missing, so later reads and writes have a folder. Failures
						// are only logged.
						if (fileRoot.charAt(fileRoot.length() - 1) == '/') {
							fileRoot = fileRoot.substring(0, fileRoot.length() - 1);
						}

						try {
							fc = (FileConnection)Connector.open(fileRoot, Connector.READ_WRITE);

							if (fc.isDirectory() == false) {
								fc.mkdir();
							}

						} catch (IOException e) {
							logMessage("[EXCEPTION] - " + e.getMessage(), 2);

						} finally {
							try {
								if (fc != null) { fc.close(); }

							} catch (IOException ex) {
								System.out.println(ex.getMessage());
							}
						} // try-catch-finally

						if (values.isEmpty()) {
							String result = FileUtils.readTextFile("file:///A:/factory_calibration/" + 1 + ".ini");
							if (result.length() != 0) {
								System.out.println(result);

							} else {
								System.out.println("<none>");
							}
							System.out.println("OK");

						} else {
							if (values.size() > 0) {
								int index = Integer.parseInt((String)values.elementAt(0));

								if (values.size() >= 2) { // index, values
									// write calibration file
									FileUtils.writeTextFile("file:///A:/factory_calibration/" + index + ".ini", commandLine);
									System.out.println("OK - write calibration for A" + index);

								} else { // only index - erase
									// erase calibration file
									FileUtils.delete("file:///A:/factory_calibration/" + index + ".ini");
									System.out.println("OK - erase calibration for A" + index);
								}
							}
						}
						break;
					}
					case 'p': { // press dump info, on/off
						int state;

						// "p" alone gives 0 and stops the dump, and "p1" starts it. Non-numeric
						// text throws NumberFormatException, which the generic handler logs.
						if (line.length() > 1) {
							String commandLine = line.substring(1);
							state = Integer.parseInt(commandLine);

						} else {
							state = 0;
						}

						if (state == 0) {
							SlaveThread.getInstance().stopPeriodicDump();

						} else {
							SlaveThread.getInstance().startPeriodicDump();
						}
						break;
					}
					case 'd': { // real-time info dump, on/off
						int state;

						// "d" or "d0" forces one dump; any other number is passed on to
						// requestDump.
						if (line.length() > 1) {
							String commandLine = line.substring(1);
							state = Integer.parseInt(commandLine);

						} else {
							state = 0;
						}

						if (state == 0) {
							ConsoleThread2.getInstance().forceDump();

						} else {
							ConsoleThread2.getInstance().requestDump(state);
						}
						break;
					}
					case '#': { // leave menu
						// Leaving command mode also clears both LED overrides that 'l' may have
						// set.
						consoleMode = false;
						SlaveThread.getInstance().setOverrideFirst(false, 2);
						SlaveThread.getInstance().setOverrideSecond(false, 2);
						break;
					}
					default: {
						System.out.println("--- HELP ------------------------------------------------");
						System.out.println("a .. AT command, at+creg?");
						System.out.println("c .. print configuration");
						System.out.println("d .. print state, d1=start auto gpio info");
						sleep(100);
						System.out.println("f .. calibration write: f1,a,\"2015-12-14 15:13:00\",25.5,548");
						System.out.println("                 erase: f1");
						System.out.println("                 read:  f");
						System.out.println("i .. system info");
						sleep(100);
						System.out.println("l .. LED control: l1,0 = LED OUT on; l1,0 = LED OUT off; l1=OUT; l2=GSM");
						System.out.println("o .. swith output: o2,0   o2,1");
						System.out.println("p .. print press debug info, p1=start, p0=once and stop ");
						System.out.println("q .. switch off Java autostart and restart");
						sleep(100);
						System.out.println("w .. force HW watchdog to reset device");
						System.out.println("x .. enter sleep mode");
						System.out.println("# .. leave commmand mode");
						System.out.println("---------------------------------------------------------");
					}
					} // switch
				} // if console mode

			} catch (IOException exc) {
				// Also reached on end of stream from readLine. Close errors are ignored, and
				// clearing connection makes the next pass reopen the port.
				logMessage("[ EXCEPTION ] - '" + exc.toString() + "'", 2);
				try { input.close(); connection.close(); } catch (Exception ignored) { }
				connection = null;
			} catch (Exception exc) {
				// Parse errors and missing CSV fields end up here; the connection stays open and
				// the loop reads the next line.
				logMessage("[ EXCEPTION ] - '" + exc.toString() + "'", 2);
				exc.printStackTrace();
			}
		} // main loop

		// Runs only after running is false, releasing whatever the loop still holds open.
		if (this.input != null) {
			try {
				input.close();
				input = null;
			} catch (IOException ignored) { }
		}
		if (this.connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (IOException ignored) { }
		}
		logMessage("Thread finished", 0);
	}

	/**
	 * Reads up to CR or LF; characters past 256 are consumed but dropped. End of stream and read
	 * errors throw an IOException.
	 */
	private static String readLine(InputStream input) throws IOException {
		// Bytes beyond 256 are read but dropped, and the kept bytes are decoded with the default
		// charset. With CR LF endings, the LF ends a second, empty line; in command mode that line
		// prints the help text.
		byte[] buffer = new byte[256];
		int bytesRead = 0;

		int b = 0;

		while (((b = input.read()) >= 0) &&
				(b != '\r') &&
				(b != '\n')) {
			if (bytesRead < buffer.length) {
				buffer[bytesRead++] = (byte)b;
			}
		}
		// b is negative only when the loop stopped because read hit end of stream, not on a line
		// terminator.
		if (b < 0) {
			throw new IOException("End of stream");
		}

		return new String(buffer, 0, bytesRead);
	}

	/**
	 * Stores the caller's vector itself, so later changes to it appear in the 'i' output.
	 */
	final void setInfoLines(Vector infoLines) {
		this.infoLines = infoLines;
	}

}
