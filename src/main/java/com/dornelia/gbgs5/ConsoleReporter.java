package com.dornelia.gbgs5;

import com.cinterion.io.ATCommandFailedException;
import com.cinterion.io.InPort;
import com.cinterion.io.InPortListener;
import com.dornelia.log.Logger;
import com.dornelia.modem.SyncAtCommand;
import com.dornelia.utils.Utils;

import java.io.IOException;
import java.util.Vector;

/**
 *	ConsoleReporter provides reporting of states
 *	ConsoleReporter is woken up by the InPort listener, if state on any of the watched
 *	inputs changes.
 *	ConsoleReporter can be manually commanded to just print once and to stay in stopped state.
 */
public class ConsoleReporter extends Thread implements InPortListener
{

/**
 * Created lazily on first getInstance(); the check is not synchronized, so the first call should
 * come from one thread (Control's create step) to get a single instance.
 */
private static ConsoleReporter	instance		= null;
// ............................................................... ConsoleReporter ...
public static ConsoleReporter getInstance()
	{
	if (instance == null)
		instance = new ConsoleReporter();
	return instance;
	}



private boolean						bRunning		= false;
// ....................................................................... run ...
public void startRunning()
	{
	bRunning = true;
	// Thread.start() may run only once per object, so a second startRunning() on the same instance
	// throws instead of restarting the loop.
	start();
	}


public void stopRunning()
	{
	bRunning = false;

	// Wakes the loop from its one-second sleep so it sees bRunning false without waiting out the
	// rest of the second.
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
		Logger.log("@Console", line);
	}


private SyncAtCommand		atc;
// ......................................................... registerAtCommand ...
public void registerAtCommand(SyncAtCommand aSyncAtCommand)
	{
	atc = aSyncAtCommand;
	}



private InPort	inp;


public void run()
	{
	// create input port and register as portlistener
	Vector pins = new Vector();
	pins.addElement("GPIO8");
	pins.addElement("GPIO7");
	try
		{
		// If the port cannot be opened, inp stays null, no listener is registered and
		// lastPortValue stays 0; the loop still runs and reports on that 0.
		inp = new InPort(pins);
		// Reads the starting value first, so a report made before any change event still reflects
		// the real pin states.
		lastPortValue = inp.getValue();
		inp.addListener(this);
		}
		catch (IOException ioe)
		{
		ioe.printStackTrace();
		}

	while (bRunning)
		{
		try
			{
			// Sleep is interrupted by a port change or by resume(), which throws an
			// InterruptedException and forces an immediate report.
			try
				{
				// The sleep sets the report rate: about once a second in auto mode, or at once
				// when interrupted.
				sleep(1000);
				}
				catch (InterruptedException ie)
				{
				}
			
			
			// Only auto mode prints from the loop; in paused mode the thread just wakes and sleeps
			// again.
			if (bAuto)
				{
				printReport();
				}
			}
			catch (Exception e)
			{
			log("[ EXCEPTION ] - '" + e.toString() + "'", 2);
			e.printStackTrace();
			}
		}

	// the input port and its listener are given back when the reporter stops
	if (inp != null)
		{
		inp.removeListener(this);
		try
			{
			inp.release();
			}
			catch (IOException ioe)
			{
			}
		}
	}


/**
 *	When console is called, it prints report just once and then it goes to idle state.
 */
void reportOnceAndPause()
	{
	bAuto = false;
	printReport();
	}


/**
 *	When resumed, it start reporting continuously
 */
void resume(int mode)
	{
	// iAutoMode is stored here but nothing in this class reads it.
	iAutoMode = mode;
	bAuto = true;
	this.interrupt();
	}


private boolean		bAuto	= false;
private int			iAutoMode = 0;




private	int lastPortValue;
// ...................................................... InPortListener ...
/**
 * methode is called when value of input port changes from last time
 */
public void portValueChanged(int portValue)
	{
	lastPortValue = portValue;
	// Runs on the port listener's thread; the interrupt cuts the reporter's sleep short so the
	// change is printed at once in auto mode.
	this.interrupt();
	}

// ....................................................... getAdc1Value ...
/**
 *	Gets current value of ADC1 by polling on device
 */
private int getAdc1Value()
	{
	int result = -1;
	try
		{
		// Returns -1 when the reply lacks the ^SRADC: prefix, a colon or a closing CR, or when the
		// value is not an integer.
		String resp = atc.send("AT^SRADC=1\r");
		int pos1 = resp.indexOf("^SRADC:");
		int pos2 = resp.indexOf(":", pos1);
		int pos3 = resp.indexOf("\r", pos2);
		if (pos1 >= 0 && pos2 > pos1 && pos3 > pos2)
			{
			String s = resp.substring(pos2+1, pos3);
			Vector elements = Utils.splitComma(s);
			// the measured value is the second element of the response
			String value = (String) elements.elementAt(1);
			result = Integer.parseInt(value);
			}
		}
	catch (ATCommandFailedException ex)
		{
		ex.printStackTrace();
		}
	catch (NumberFormatException nfe)
		{
		}
	return result;
	}


// ............................................................... printReport ...
/**
 * Prints report of states according to device type
 */
private void printReport()
	{
	String sResult = "";	
	if (Control.isDeviceGsmKlic())
		{
		// Bit 1 of the port value is GPIO7 and bit 0 is GPIO8, following the order the pins were
		// added; for example 2 prints X1=1;X2=0.
		sResult = "STATE - X1=" + ((lastPortValue >> 1) & 1) + ";X2=" + (lastPortValue & 1) + ";Y3=" + Slave.getInstance().getOut() + ";A4=? ADC;";
		}
	else
		if (Control.isDeviceGsmR2Ring() || Control.isDeviceGsmR2T())
		{
		sResult = "STATE - A1=" + getAdc1Value() + " ADC;X2=" + (lastPortValue & 1) + ";Y3=" + Slave.getInstance().getOut() + ";";
		}
	else
		if (Control.isDeviceGsmPress())
		{
		// This variant prints the whole port value, so X2 can read 0 to 3 here rather than a
		// single bit.
		sResult = "STATE - A1=? Pa;X2=" + lastPortValue + ";Y3=" + Slave.getInstance().getOut() + ";A4=? ADC;";
		}
	else
		if (Control.isDeviceGsmR5MODBUS() || Control.isDeviceGsmBgs5())
		{
		sResult = "STATE - A1=?;Y2=" + Slave.getInstance().getOut() + ";X3=" + (lastPortValue & 1) + ";";
		}
	else
		if (Control.isDeviceGsmR5T())
		{
		sResult = "STATE - A1=" + getAdc1Value() + ";Y2=" + Slave.getInstance().getOut() + ";X3=" + (lastPortValue & 1) + ";";
		}
	else
		{
		sResult = "STATE - X1=" + ((lastPortValue >> 1) & 1) + ";Y2=" + Slave.getInstance().getOut() + ";";
		}	
	
	log(sResult);
	}


}
