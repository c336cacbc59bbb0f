package com.dornelia.gbgs5;

import com.dornelia.log.Logger;
import com.dornelia.utils.Watchdog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

/**
 *	Slave provides communication with the slave microcontroller over serial port, using A4 protocol
 *	It is understandable to other objects as one logically channel
 */

public class Slave extends Thread
{
public static final int LD_OFF			= 0;
public static final int LD_ON			= 1;
public static final int LD_AUTO			= 2;
public static final int LD_EQUAL		= 3;
public static final int LD_BLINK_FAST	= 4;
public static final int LD_BLINK_SLOW	= 5;

private static final String CONNECTION_STRING = "comm:COM1;baudrate=115200;autocts=on;autorts=on";
private static final int	LINES_TO_SKIP = 10;

/**
 * Created lazily and not synchronized, like the other singletons; Control makes it first during
 * the create step.
 */
private static Slave instance = null;
// ................................................................... Slave ...
public static Slave getInstance()
	{
	if (instance == null)
		instance = new Slave();
	return instance;
	}


private static boolean		bRunning		= false;
// ....................................................................... run ...
public void startRunning()
	{
	bRunning = true;
	start();
	}


public void stopRunning()
	{
	bRunning = false;
	this.interrupt();
	}



// .. const ..
public static final int 		iLogLevel		= 4;
// ....................................................................... log ...
protected static void log(String line)
	{
	log(line, iLogLevel);
	}

protected static void log(String line, int level)
	{
	if (level <= iLogLevel)
		Logger.log("@Slave", line);
	}


private static InputStream	in 		= null;
private static OutputStream	out 	= null;
private CommConnection commConn = null;

/** Protocol to be used for communication */
private static A4Protocol proto;


// .... state machine out ...
private int out2 = 0;

private int led_out2 = LD_AUTO;
private int led_gsm = LD_AUTO;

private boolean	led_out2_override = false;
private int		led_out2_override_value;

private boolean	led_gsm_override = false;
private int		led_gsm_override_value;

private boolean		bForceHwReset;
private boolean		bForceSleep;

// ....................................................................... run ...
public void run()
	{
	log("Thread started", 0);
	commConn = null;

	// Registered before the loop so that the kick at the end of each cycle has an entry to
	// refresh.
	Watchdog.getInstance().register(this);
	
	iDebugLineCount = 0;
	bForceHwReset = false;
	while (bRunning)
		{
		try
			{
			if (commConn == null)
				{
				log("Opening connection to slave - " + CONNECTION_STRING);
				// An IOException here is caught by the outer handler, and commConn stays null, so
				// opening is tried again on the next cycle.
				openPort();
				}

				try
					{
					if (bForceHwReset)
						{
						bForceHwReset = false;
						// The reset and sleep requests are one-shot flags set from other threads
						// and cleared here before the protocol call.
						proto.restart();
						}
					if (bForceSleep)
						{
						bForceSleep = false;
						proto.sleep();
						}
					
					// set leds according to current state
					final int led_out2_real = led_out2_override ? led_out2_override_value : led_out2;
					final int led_gsm_real = led_gsm_override ? led_gsm_override_value : led_gsm;
					// Each cycle sends the wanted output and LED states and reads back the slave's
					// reply; the override values take the place of the normal LED modes while an
					// override is on.
					proto.io(out2, led_out2_real, led_gsm_real, 44, 17);

					// assign input according to response
					if ((proto.out2resp & 2) != 0)
						out2 = proto.out2resp & 1;

					// check for periodic debug view
					if (bDebugAutoReport)
						{
						// The post-increment makes a report come out about every 12 cycles of
						// roughly 100 ms each.
						if (iDebugLineCount++ > LINES_TO_SKIP)
							{
							printReport();
							iDebugLineCount = 0;
							}
						}
					this.sleep(100);	// give a chance to protocol thread
					}
					catch (InterruptedException ie)
					{
					// interruption is not error, it should just force next iteration of cycle
					}

			// Runs even after an interrupt, so a wake-up from setOut still counts as a live cycle
			// for the watchdog.
			Watchdog.getInstance().kick(this, 10);
			}
			catch (Exception e)
			{
			log("[ EXCEPTION ] - '" + e.toString() + "'", 2);
			e.printStackTrace();
			}

		}
	closePort();
	log("Thread finished", 0);
	
	}


private void openPort()
	throws IOException
	{
	commConn = (CommConnection)Connector.open(CONNECTION_STRING,
				Connector.READ_WRITE, true);

	try
		{
		in = commConn.openInputStream();
		// The protocol is rebuilt on every open, so closePort must stop the old one before a reopen.
		out = commConn.openDataOutputStream();
		}
		catch (IOException e)
		{
		// A half-opened port is closed, so commConn is null again and the next cycle reopens it.
		closePort();
		throw e;
		}
	
	proto = new A4Protocol(in, out);
	proto.startRunning();
	}


private void closePort()
	{
	if (proto != null)
		{
		proto.stopRunning();
		proto = null;	
		}

	if (out != null)
		{
		try	{ out.flush(); out.close(); out = null; } catch (IOException e)	{ }
		}
	
	if (in != null)
		{
		try	{ in.close(); in = null; } catch (IOException e)	{ }
		}

	if (commConn != null)
		{
		try	{ commConn.close(); commConn = null; } catch (IOException e)	{ }
		}
	}



// ... methods for handling impulses to OUT pins ...............
public String setOut(int pin, int state)
	{
	if (pin == 0)
		{
		// Any nonzero state counts as on; only pin 0 exists, and other indexes get an error string
		// rather than an exception.
		out2 = state != 0 ? 1 : 0;
		// Wakes the loop so the new output goes to the slave without waiting out the 100 ms sleep.
		this.interrupt();
		return "OK";
		}
	return "[ERROR] - Index out of bounds";
	}


public void setLedOut(int mode)
	{
	log("setLedOut(" + mode + ")");
	led_out2 = mode;
	}


public void overrideLedOut(boolean on, int value)
	{
	led_out2_override = on;
	led_out2_override_value = value;
	}

public void overrideLedGsm(boolean on, int value)
	{
	led_gsm_override = on;
	led_gsm_override_value = value;
	}

public void forceHwReset()
	{
	bForceHwReset = true;
	}

/**
 * This overloads Thread.sleep(long) without a parameter; it only sets a flag, and the protocol
 * sleep happens in the next loop cycle.
 */
public void sleep()
	{
	bForceSleep = true;
	}
	
	
public int getOut()
	{
	return out2;
	}


private boolean		bDebugAutoReport = false;
private int			iDebugLineCount;

public void reportOnceAndPause()
	{
	bDebugAutoReport = false;
	 printReport();
	}


public void resume(int value)
	{
	// Starting the count at the limit makes the next cycle print a report at once.
	iDebugLineCount = LINES_TO_SKIP;
	bDebugAutoReport = true;
	}


public void printReport()
	{
	// proto is null before the port opens and after it closes; there is nothing to report then.
	if (proto == null)
		return;
	log("out=" + proto.out2resp + " Vin=" + proto.adVIn + "mV Vbatt=" + proto.adVBatt+ "mV Vcharge=" + proto.adVCharge + "mV btnCnt=" + proto.btnCnt + " uptime=" + proto.upTime);
	}



}
