/*
 * Runs startup, supervision and shutdown of the application as a state machine in one thread.
 * State 0 reads the serial number and logs a banner; 10 creates three AT sessions and the helper
 * singletons and wires the sessions to them; 20 starts the helpers. State 1000 logs identity lines
 * every 20 seconds and calls Watchdog.resetDevice if a watched thread has ended; 2000 stops
 * everything in order before 9999 ends the loop. Nearly all state is static. gateA goes to the
 * watchdog, gateB to the console, and gateC to the state reporter and to the AT commands sent from
 * here. Each step sets the next state only at its end, so a step that throws is logged and runs
 * again on the next pass.
 */
package com.dornelia.gbgs5;

import com.cinterion.io.OutPort;

import com.dornelia.utils.FileUtils;

import java.io.IOException;
import java.util.Vector;

import unnamed.ATResponseBuffer;
import unnamed.CommandException;
import unnamed.LineReader;
import unnamed.MemoryMonitor;
import unnamed.SimpleAtCommand;
import unnamed.SyncSession;
import unnamed.Watchdog;

public final class ControlThread extends Thread {
    
    private static ControlThread instance = null;
    private static boolean running = false;
    private static Vector startupLog;
    
    /**
     * Current step of run. Only 0, 10, 20, 1000, 2000 and 9999 have cases, and any other value
     * sends the loop back to 0.
     */
    private static int state;
    private static boolean stopRequested = false;
    private static SlaveThread slaveThread;
    private static ConsoleThread console;
    private static ConsoleThread2 stateReporter;
    private static Watchdog watchdog;
    
    /**
     * AT sessions created in state 10 and closed in state 2000; the constructor clears them, so a
     * new instance starts without sessions.
     */
    private static SyncSession gateA = null, gateB = null, gateC = null;
    
    public ControlThread() {
        gateC = null;
        gateB = null;
        gateA = null;
    }

    public static ControlThread getInstance() {
        if (instance == null) {
            instance = new ControlThread();
        }
        return instance;
    }
    
    public void startThread() {
        running = true;
        this.start();
    }
    
    /**
     * Only switches the state; the run loop performs the shutdown in state 2000. The interrupt
     * cuts short the pause in state 1000 so shutdown starts at once; a step of state 0, 10 or 20
     * that was running goes to 2000 when it ends. Uses the static instance, so getInstance must
     * have been called first.
     */
    public void stopThread() {
        stopRequested = true;
        state = 2000;
        instance.interrupt();
    }

    private static void logMessage(String text, int level) {
        if (4 >= level) {
            ATResponseBuffer.log("@Control", text);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {
        // Each pass of the loop runs one step, which sets the next state and breaks, so the
        // exception handler and the stop check below run after every step.
        state = 0;
         
        while (running) {
            try {
                switch (state) {
                    case 0: {// start
                        // serial number
                        String serialNr = "";
                        String snPath = "file:///A:/sn.txt";
                        String snBuffer = FileUtils.readTextFile(snPath);
                        LineReader lineReader = new LineReader(snBuffer);
                        
                        String line;
                        // Only a first line of at least three characters that starts with 'G' is
                        // taken as the serial; otherwise the fixed default below is used.
                        if ((line = lineReader.nextLine()) != null && line.length() >= 3 && line.charAt(0) == 'G') {
                            serialNr = line.trim();
                        }
                        
                        if (serialNr.length() == 0) {
                            serialNr = "GC914001";
                        }
                        // Set before anything reads it: the banner, buildIdentity and the
                        // isModelGd checks used by ConsoleThread2 all depend on this value.
                        Main.SERIAL_NUMBER = serialNr;

                        // startup banner
                        Vector log = new Vector(7);
                        
                        log.addElement("--- START --------------------------------------------------------");
                        log.addElement("Product:       GBGS5TEST (C5-88-D9)");
                        log.addElement("Version:       1.07");
                        log.addElement("Manufacturer:  Acme Devices, Czech Republic");
                        log.addElement("               www.vendor.example");
                        log.addElement("Serial Number: " + (Main.SERIAL_NUMBER.length() > 0 ? Main.SERIAL_NUMBER : "-"));
                        log.addElement("------------------------------------------------------------------");
                        // The banner is kept so that the console created in state 10 can be given
                        // the same lines.
                        startupLog = log;
                        logAll(startupLog);

                        // Power On the RS-232 module
                        powerOnRs232();
                        
                        String commPorts = System.getProperty("microedition.commports");
                        logMessage("Comm ports available='" + commPorts + "'", 4);
                        
                        logMessage("Thread started.",  0);
                        state = 10;
                        
                        break;
                    }
                    case 10: {// create
                        // Sessions are created only while null, so running this state again after
                        // an exception keeps those already made.
                        if (gateA == null) {
                            gateA = new SyncSession(false);
                        }
                        if (gateB == null) {
                            gateB = new SyncSession(true);
                        }
                        if (gateC == null) {
                            gateC = new SyncSession(false);
                        }
                        
                        // create configuration folder
                        
                        Config.initConfigDir();
                        logMessage("Creating Language.", 4);
                        // Constructed only for its side effects; the object is not kept.
                        new SimpleAtCommand();
                        
                        logMessage("Creating Info", 4);
                        MemoryMonitor.getInstance();

                        logMessage("Creating Console", 4);
                        console = ConsoleThread.getInstance();
                        console.setCommandHandler(gateB);
                        console.setInfoLines(startupLog);

                        // The state reporter gets gateC, the same session this thread uses for the
                        // stdout and pin commands.
                        stateReporter = ConsoleThread2.getInstance();
                        stateReporter.setAtChannel(gateC);
                        
                        // select the Userware stdout port
                        sendStdout("USB");
                        
                        // enable GPIO pin 22
                        enablePin22();
                        
                        logMessage("Creating Watchdog.", 4);
                        watchdog = Watchdog.getInstance();
                        // The watchdog has a session of its own, gateA.
                        Watchdog.registerSession(gateA);
                        
                        logMessage("Creating Slave", 4);
                        // Only created here; the slave opens its serial link itself once its
                        // thread runs.
                        slaveThread = SlaveThread.getInstance();
                        
                        state = 20;
                        break;
                    }
                    case 20: {// start
                        logMessage("Starting threads.", 4);
                        logMessage("Starting Info", 4);
                        // Starts the memory monitor, console, state reporter, slave and watchdog
                        // in that order, using the objects stored in state 10.
                        MemoryMonitor.getInstance().startMonitor();
                        console.startConsole();
                        
                        stateReporter.startThread();
                        
                        slaveThread.startThread();
                        
                        watchdog.startWatchdog();
                        
                        state = 1000;
                        
                        break;
                    }
                    case 1000: {
                        // Logs the single letter A and then the identity line with name, version
                        // and serial on each 20-second round.
                        logMessage(buildIdentity(0), 0);
                        logMessage(buildIdentity(1), 0);
                        // check state here !
                        if ( (! MemoryMonitor.getInstance().isAlive()) || (! watchdog.isAlive()) || (! slaveThread.isAlive()) ) {
                            Watchdog.resetDevice();
                        }
                                                
                        // The interrupt sent by stopThread ends this wait early, so state 2000
                        // runs on the next pass.
                        pause(20L * 1000L);
                        break;
                    }
                    case 2000: {// stop
                        logMessage("Stopping threads.", 4);
                        
                        // Each stop call has its own try, so a failure in one does not keep the
                        // rest from stopping.
                        try {slaveThread.stopThread(); } catch (Exception x) {}
                        try {watchdog.stopWatchdog();  } catch (Exception x) {}
                        try {stateReporter.stopThread();} catch (Exception x) {}
                        try {console.halt();        } catch (Exception x) {}
                        
                        logMessage("Point E",  4);
                        MemoryMonitor.getInstance().stopMonitor();
                        
                        logMessage("Point F",  4);
                        try { gateA.close();     } catch (Exception x) {}
                        
                        logMessage("Point G",  4);
                        try { gateB.close();       } catch (Exception x) {}
                        
                        logMessage("Point H",  4);
                        
                        try { sleep(1000); } catch (InterruptedException x) { }
                        
                        logMessage("Point I",  4);
                        // gateC is still open here because sendStdout goes through it; it is
                        // closed only after this command.
                        sendStdout("USB1");
                        
                        try {
                            gateC.close();
                        } catch (Exception x) { }
                        
                        logMessage("Stop completed.",  4);
                        // 9999 is not below 1000, so the stop check does not send the loop back to
                        // 2000, and the next pass clears running.
                        state = 9999;
                        break;
                    }
                    case 9999: {
                        running = false;
                        break;
                    }
                    default: {
                        // An unknown state restarts the whole startup at 0.
                        state = 0;
                    }
                
                }
            } catch (Exception x) {
                logMessage("[EXCEPTION] - " + x.toString(), 2);
                x.printStackTrace();
            }
            // A step of 0, 10 or 20 overwrites the 2000 set by stopThread when it assigns its next
            // state, and this check sets 2000 again. States 1000 and above are left alone, so 2000
            // and 9999 are not repeated.
            if (stopRequested && state < 1000) {
                state = 2000;
            }
        }
        
        logMessage("Thread finished.",  0);
    }

    /**
     * Swallows the interrupt, so stopThread can cut the wait short without an exception reaching
     * run.
     */
    private static void pause(long millis) {
        try {
            sleep(millis);
        } catch (InterruptedException x) {
            ;
        }
    }
    
    private static void logAll(Vector info) {
        // log all strings (messages) stored in vector info
        for (int i = 0; i < info.size(); i++) {
            logMessage((String) info.elementAt(i), 0);
        }
    }
    
    /**
     * Key 0 gives just A. Any other key gives two spaces followed by the fixed name, version and
     * serial separated by single spaces, for example ending in GC914001 with the default serial.
     */
    private static String buildIdentity(int key) {        
        String id = "";
        
        if (key == 0) {
            id += "A";
        } else {
            id += ("  " + "GBGS5TEST" + " " + "1.07" + " " + Main.SERIAL_NUMBER);
        }
        
        return id;
    }
    
    /**
     * Sets the Userware stdout port through gateC, so it needs gateC from state 10 on. A failed
     * command is ignored, so startup and shutdown go on.
     */
    private static void sendStdout(String text) {
        try {
            gateC.sendCommand("at^scfg=\"Userware/Stdout\",\"" + text + "\"\r");
        } catch (CommandException x) {
            // nothing to do
        }
    }
    
    /**
     * Each model check compares a prefix of the serial set in state 0, so the results depend on
     * that file's first line or the default.
     */
    static boolean isModelGd1() {
        return Main.SERIAL_NUMBER.startsWith("GD1");
    }
    
    static boolean isModelGd3() {
        return Main.SERIAL_NUMBER.startsWith("GD3");
    }
    
    static boolean isModelGd2() {
        return Main.SERIAL_NUMBER.startsWith("GD2");
    }
    static boolean isModelGd7() {
        return Main.SERIAL_NUMBER.startsWith("GD7");
    }

    static boolean isModelGd5() {
        return Main.SERIAL_NUMBER.startsWith("GD5");
    }

    /**
     * Drives GPIO23 to 1 through an OutPort built from one pin and one value. On failure it only
     * logs and prints the stack trace, and startup goes on.
     */
    private static void powerOnRs232() {
        String pins = "GPIO23";
        String values = "1"; // single digit
        
        Vector vPins = new Vector();
        Vector vValues = new Vector();
        
        vPins.addElement(pins);
        vValues.addElement(Integer.valueOf(values));

        try {
            new OutPort(vPins, vValues);
        } catch (IOException x) {
            logMessage("[EXCEPTION] - Cannot switch on power for supplement RS232/485 module!", 2);
            x.printStackTrace();
        }
    }
    
// -----------------------------------------------------------------------------------------------------
    private static void enablePin22() {
        // Sends the pin command for pin 22 over gateC. A failed command is printed and startup
        // continues.
        try {
            gateC.sendCommand("at^scpin=1,22,1,1\r");
        } catch (CommandException x) {
            x.printStackTrace();
        }
    }
    
}
