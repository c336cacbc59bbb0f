package com.dornelia.gbgs5;

import com.cinterion.io.ATCommandFailedException;
import com.dornelia.log.Logger;
import com.dornelia.modem.SyncAtCommand;
import com.dornelia.utils.FileUtils;
import com.dornelia.utils.Info;
import com.dornelia.utils.LanguageAbstract;
import com.dornelia.utils.LanguageEnglish;
import com.dornelia.utils.LineReader;
import com.dornelia.utils.Timed;
import com.dornelia.utils.Watchdog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

/**
 *  GBGS5 - a simple but full implementation of Control functionality
 */

public class Control extends Thread
{

/**
 * Set in the create step; null until then.
 */
public static LanguageAbstract	language		= null;

private static final int		CTRL_INIT		= 0;
private static final int		CTRL_CREATE		= 10;
private static final int		CTRL_START		= 20;
private static final int		CTRL_READY		= 1000;
private static final int		CTRL_STOP		= 2000;
private static final int		CTRL_FINISHED	= 9999;

/**
 * Used both as the pause between ready-state cycles and as the limit for waiting on threads to end
 * when stopping.
 */
private static final int		READY_DELAY		= 10000;		// delay in ms before next cycles
private static final String	FILENAME_SERIAL_NUMBER = "file:///A:/sn.txt";


private static Control instance = null;
// ................................................................... Control ...
public Control()
	{
	atc = null;
	atb = null;
	ata = null;
	}

public static Control getInstance()
	{
	if (instance == null)
		instance = new Control();
	return instance;
	}


private static boolean		bRunning		= false;
// ....................................................................... run ...
public void startRunning()
	{
	bWantedToStop = false;
	bRunning = true;
	start();
	}

private static boolean		bWantedToStop;
public void stopRunning()
	{
	// The flag makes repeated stop requests do nothing; the interrupt only shortens the ready
	// delay, and the run loop moves to the stop state after the current step.
	if (!bWantedToStop)
		{
		bWantedToStop = true;
		instance.interrupt();
		}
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
		Logger.log("@Control", line);
	}

private static int iMachine;

// ....................................................................... run ...
public void run()
	{
	log("Thread started");
	machineJumpTo(CTRL_INIT);
	while (bRunning)
		{
		try
			{
			// Each step does its work and picks the next state through machineJumpTo; an unknown
			// state goes back to init.
			switch (iMachine)
				{
				case CTRL_INIT:
					ctrlMachineInit();
					break;

				case CTRL_CREATE:
					ctrlMachineCreate();
					break;

				case CTRL_START:
					ctrlMachineStart();
					break;

				case CTRL_READY:
					ctrlMachineReady();
					break;


				case CTRL_STOP:
					ctrlMachineStop();
					break;

				case CTRL_FINISHED:
					ctrlMachineFinished();
					break;

				default:
					machineJumpTo(CTRL_INIT);
					break;
				}
			}
			catch (Exception e)
			{
			log("[EXCEPTION] - " + e.toString(), 2);
			e.printStackTrace();
			try
				{
				// Pause after an exception so a state that keeps failing does not spin the
				// processor.
				this.sleep(500);
				}
				catch (Exception ex)
				{
				}
			}

		// The bRunning check keeps a finished stop from being run again, because ctrlMachineStop
		// clears bRunning.
		if (bWantedToStop && bRunning)
			machineJumpTo(CTRL_STOP);
		}
	log("Thread finished.", 0);
	}


// ............................................................. ctrlMachineInit ...
private void ctrlMachineInit()
	{
	try
		{
		log("Creating AT channel A");
		if (ata == null) { ata = new SyncAtCommand(false, "ata"); ata.addListener(new ControlURCListener("ata")); }
		
		log("Creating AT channel B");
		 // DIKY TOMU SE DE VYPINAT MENU V KONZOLI !!!!!!!!!!!!!!!
		 // MUSI SE NAZIT PRAVE TADY B !!!!!!!!!!!!!!!!!
		if (atb == null) { atb = new SyncAtCommand(true, "atb"); atb.addListener(new ControlURCListener("atb")); }
		
		log("Creating AT channel C");
		if (atc == null) { atc = new SyncAtCommand(false, "atc"); atc.addListener(new ControlURCListener("atc")); }
		}
		catch (ATCommandFailedException ex)
		{
		log("[ERROR] - Cannot create AT channels", 2);
		}
 
    // Needs channel C, so it must come after the channels are created; if creation failed, atc is
    // null and this throws, sending control to the run loop's exception handler.
    selectStdout("USB");	    	// na USB posili vysledky prikazu
   
	// Both Cfg calls must run before prepareDeviceInfo(), which reads the variant and the serial
	// number.
	Cfg.init();				// musime mit nastavenu variantu, co nam vraci funkce prepareDeviceInfo()
	Cfg.detectSerialNumber();	// musime mit nastavene seriove cislo, co nam vraci funkce prepareDeviceInfo()
	
	vDeviceInfo = prepareDeviceInfo();
	printDeviceInfo(vDeviceInfo);

	// the MODBUS and BGS5 variants need RS485 power switched on
	if ((Cfg.variant == Cfg.VARIANT_GSM_MODBUS) || (Cfg.variant == Cfg.VARIANT_GSM_BGS5))
		enablePowerForRS485();
	
	log("Comm ports available='" + System.getProperty("microedition.commports") + "'");
	
	log("Thread started.", 0);

	machineJumpTo(CTRL_CREATE);
	}


// ............................................................ ctrlMachineCreate ...
private void ctrlMachineCreate() throws ATCommandFailedException,java.io.IOException
	{
	log("Creating Language.");
	language = new LanguageEnglish();	// zde se deli volba jazyka
	
	log("Creating Console");
	consl = Console.getInstance();
	// Channel B given to the console is what turns off the menu in the console on that channel.
	consl.registerAtCommand(atb);					// dikym tomu se vypina menu v konzoli v AT kanalu B
	consl.setDeviceInfo(vDeviceInfo);
	
	conslrep = ConsoleReporter.getInstance();
	conslrep.registerAtCommand(atc);

	log("Creating Watchdog.");
	wdg = Watchdog.getInstance();
	wdg.registerAtCommand(ata);
	
	log("Creating Slave");
	slave = Slave.getInstance();

	tmr1 = new Timer();
	ttInfo = new Info();


	machineJumpTo(CTRL_START);
	}

// ................................................................ ctrlMachineStart ...
private void ctrlMachineStart()
	{

	log("Starting threads.");
	
	consl.startRunning();
	conslrep.startRunning();
	slave.startRunning();
	

	wdg.startRunning();

	// First run at once, then every 10000 ms at a fixed rate.
	tmr1.scheduleAtFixedRate(ttInfo, 0, 10000);


	machineJumpTo(CTRL_READY);
	}


// ................................................................ ctrlMachineReady ...
private void ctrlMachineReady()
	{

	log(getStatus(0), 0);
	log(getStatus(1), 0);
	
	// If the watchdog or slave thread has died, the whole device is reset rather than restarting
	// the thread.
	if (!wdg.isAlive() || !slave.isAlive())
		Watchdog.deviceReset();
	delay(READY_DELAY);
	}

// ................................................................ ctrlMachineStop ...
private void ctrlMachineStop()
	{
	Vector threads = new Vector();
	
	
	
	// stop timer, user and event scheduler
	log("- Timer1(Info, UserLoger, EventScheduler)");
	// A cancelled Timer cannot be reused; a later start would need a new one.
	if (tmr1 != null) tmr1.cancel();

	
	log("Stopping threads:");
		
	try
		{
		if (wdg != null) { log("- Watchdog"); wdg.stopRunning();threads.addElement(wdg); }
		}
		catch (Exception ex)
		{
		}

	try
		{
		if (slave != null) { log("- Slave"); slave.stopRunning(); threads.addElement(slave); }
		}
		catch (Exception ex)
		{
		}
		
	try
		{
		if (conslrep != null) { log("- Console Reporter"); conslrep.stopRunning(); threads.addElement(conslrep); }
		}
		catch (Exception ex)
		{
		}

	try
		{
		if (consl != null) { log("- Console"); consl.stopRunning(); threads.addElement(consl); }
		}
		catch (Exception ex)
		{
		}		

		
	// wait for all threads to be in state "not alive"
	log("Waiting for all threads to die ...");
	boolean bAllIsTerminated = false;
	long lStartTime = Timed.currentTimeMillis();
	// Waits at most READY_DELAY (10 s), checking every 300 ms; threads still alive after that are
	// left running and the stop goes on.
	while ((!bAllIsTerminated) && (!Timed.ist(lStartTime, READY_DELAY)))
		{
		boolean bSomethingLives	= false;
		Enumeration e = threads.elements();
		while (e.hasMoreElements())
			{
			Thread t = (Thread) e.nextElement();
			if (t.isAlive())
				{
				bSomethingLives = true;
				log(t.getClass() + " is ALIVE");
				}
			}
		if (bSomethingLives)
			{
			log("  wait ...");
			try { sleep(300); }	catch (InterruptedException ie) { 	}
			}
			else
			bAllIsTerminated = true;
		}
					


	log("Releasing AT Channels");
	// ATB goes first
	log("- ATB");
	try
		{
		// Channel B is released first and before stdout is switched back to USB1; the console was
		// using it.
		atb.release();
		}
		catch (Exception ex)
		{
		}

	// After stopping Console, switch back to USB1 on Stdout

	log("- ATC1");
	// Sends through channel C, so it must come before atc.release().
	try
		{
		selectStdout("USB1");
		}
		catch (Exception ex)
		{
		}
	
	
	log("- ATC2");
	try
		{
		atc.release();
		}
		catch (Exception ex)
		{
		}

	log("- ATA");
	try
		{
		ata.release();
		}
		catch (Exception ex)
		{
		}
	
	log("Stop completed.");
	// Cleared here so the run loop ends after this step without jumping to the stop state again.
	bRunning = false;
	machineJumpTo(CTRL_FINISHED);
	}


// ................................................................. ctrlMachineFinished ...
private void ctrlMachineFinished()
	{
	// Stop of application
	bRunning = false;
	}



private void delay(long millis)
	{
	try
		{
		sleep(millis);
		}
		catch (InterruptedException ie)
		{
		}
	}

private void machineJumpTo(int aNewState)
	{
	iMachine = aNewState;
	}





// ----------------------------------------------------------------------------
//	Lower level - static methods ...
// ----------------------------------------------------------------------------


private static SyncAtCommand	ata = null;				// used by watchdog
private static SyncAtCommand	atb = null;				// used for console

private static SyncAtCommand	atc = null;				// used for reporter and stdout selection

private static Console consl;
private static ConsoleReporter conslrep;

private static Watchdog	wdg;
private Timer tmr1;					//  Info, UserLoger, EventScheduler
private Info ttInfo;


private static Slave	slave;


private static Vector vDeviceInfo;

// ..................................................... printDeviceInfo ...
/**
 * Prints to stdout device info. To be called at the begin of application
 */
public static void printDeviceInfo(Vector src)
{
	// Logged at level 0 so the device info is printed whatever the log level.
	for(int i = 0;i < src.size() ;i++)
		{
		log((String) src.elementAt(i), 0);
	}
}


// ..................................................... preparedDeviceInfo ...
/**
 * Prepares device info according to version. To be called at the begin of application
 */
public static Vector prepareDeviceInfo()
{
	Vector result = new Vector(7);
	result.addElement("--- START --------------------------------------------------------");
	result.addElement("Product:       GBGS5TEST (C5-88-D9)");
	result.addElement("Version:       1.12");
    result.addElement("Manufacturer:  Example Devices Ltd., Czech Republic");
    result.addElement("               www.devicemaker.example");
	result.addElement("Serial Number: " + formatSerialNumber());
	result.addElement("------------------------------------------------------------------");
    return result;
}


// ............................................................... dedectSerialNumber ...
/**
 *	Reads file from mobile with serial number of the unit (sn.txt). If file does not exists
 *	or serial number is invalid, assigns it a FakeSN = GCNNNNNN
 */
private void detectSerialNumber()
	{
    String sResult = "";   
    String sText = FileUtils.readTextFile(FILENAME_SERIAL_NUMBER);
	LineReader lReader = new LineReader(sText);
	String s = lReader.getLine();
	// Only the first line counts, and it is used only when it has at least 3 characters and starts
	// with 'G'; anything else falls back to the fixed number.
	if ((s != null) && (s.length() >= 3))
		{
		if (s.charAt(0) == 'G')
			{
			sResult = s.trim();
			}
        }
	if (sResult.length() == 0)
		{
		sResult = "GC914001";
		}
	Cfg.SERIAL_NUMBER = sResult;		
	}


// ................................................................ formatSerialNumber ...
/**
 *	Gets formatted serial nubmer or dash for use in device info
 */
private static String formatSerialNumber()
	{
    String sResult = "-";
	// A dash is shown when the serial number is empty.
	if (Cfg.SERIAL_NUMBER.length() > 0)
		{
		sResult = Cfg.SERIAL_NUMBER;
		}
    return sResult;	
	}


// ................................................................ getStatus ...
/**
 *	Gets text describing version and serial nubmer of software
 * 	@param	_type is 0 for short or 1 for long
 */
private String getStatus(int _type)
	{
	String result = "";
	if (_type == 0)
		{
		result += "A";	// for now, there is no status ....
		}
		else
		{
		result += "  GBGS5TEST 1.12 " + Cfg.SERIAL_NUMBER;
		}
	return result;		
	}


// ................................................................ selectStdout ...
/**
 *	Selects stdout as USB or USB1
 */
public void selectStdout(String destination)
	{
	try
		{
		// Sent on channel C, so it needs atc created first; a failed command is ignored.
		atc.send("at^scfg=\"Userware/Stdout\",\"" + destination + "\"\r");
		}
		catch (ATCommandFailedException ex)
		{
		}
	}

	
// ................................................................ Product variants specification ...
static boolean isDeviceGsmKlic()		{ return Cfg.SERIAL_NUMBER.startsWith("GD1"); }
static boolean isDeviceGsmR2Ring()	{ return Cfg.SERIAL_NUMBER.startsWith("GD3"); }
static boolean isDeviceGsmR2T()		{ return Cfg.SERIAL_NUMBER.startsWith("GD2"); }
static boolean isDeviceGsmPress()	{ return Cfg.SERIAL_NUMBER.startsWith("GD7"); }
static boolean isDeviceGsmBgs5()	{ return Cfg.SERIAL_NUMBER.startsWith("GD5"); }
static boolean isDeviceGsmCmgsm()	{ return Cfg.SERIAL_NUMBER.startsWith("GD4"); }
static boolean isDeviceGsmR5MODBUS()	{ return Cfg.SERIAL_NUMBER.startsWith("GF8"); }
static boolean isDeviceGsmR5T()	{ return Cfg.SERIAL_NUMBER.startsWith("GF4"); }


// ................................................................ enablePowerForRS485 ...
/**
 *	Switches on power for the RS485 transceiver via pin 22
 */
private void enablePowerForRS485()
	{
	try
		{
		// Sent on channel C during init, so it depends on that channel having been created.
		atc.send("at^scpin=1,22,1,1\r");
		}
		catch (ATCommandFailedException ex)
		{
		ex.printStackTrace();
		}
	}



}
