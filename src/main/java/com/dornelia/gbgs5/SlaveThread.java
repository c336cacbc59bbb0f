/*
 * Runs a polling loop that keeps a serial link on COM1 open and, about every 100 ms, passes the
 * wanted output state and two LED modes to a SerialPacketThread and reads back its replies. Other
 * threads set fields such as outState, the LED overrides and the reset and sleep requests, and the
 * loop picks them up on its next pass. setOutput also interrupts the sleep so the change goes out
 * at once. The loop feeds the watchdog on each pass; on stop it halts the packet engine and closes
 * the streams and port it opened.
 */
package com.dornelia.gbgs5;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

import unnamed.ATResponseBuffer;
import unnamed.Watchdog;

public final class SlaveThread extends Thread {

    private static SlaveThread instance = null;
    private static boolean running = false;
    
    private static InputStream input = null;
    private static OutputStream output = null;
    
    private CommConnection port = null;
    
    private static SerialPacketThread protocolEngine;
    
    /**
     * Wanted output, 0 or 1. It is set by setOutput and replaced by the state the device reports
     * back.
     */
    private int outState = 0x00;
    /**
     * LED modes sent while no override is on; an override flag makes the loop send its paired
     * value instead.
     */
    private int ledOut = 0x02;
    private int ledGsm = 0x02;
    private boolean overrideLedOut = false;
    private int overrideLedOutValue;
    private boolean overrideLedGsm = false;
    private int overrideLedGsmValue;
    private boolean hwResetRequested;
    private boolean sleepRequested;
    private boolean periodicPrint = false;
    private int dumpCount = 0x00;
    
    public SlaveThread() {
        sleepRequested = false;
        hwResetRequested = false;
    }
    
    public static SlaveThread getInstance() {
        if (instance == null) {
            instance = new SlaveThread();
        }
        return instance;
    }
    
    public void startThread() {
        running = true;
        this.start();
    }
    

    public void stopThread() {
        running = false;
        this.interrupt();
    }
    
    private static void log(String text, int level) {
        if (4 >= level) {
            ATResponseBuffer.log("@Slave", text);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {
        log("Thread started", 0);
        port = null;
        // Registered before the loop so the feed at the end of each pass is counted.
        Watchdog.getInstance().register(this);
        
        dumpCount = 0;
        hwResetRequested = false;
        
        while (running) {
            try {
                
                // The port stays null after a failed open, so each later pass tries to open it
                // again.
                if (port == null) {
                    final String connStr = "comm:COM1;baudrate=115200;autocts=on;autorts=on";
                    
                    log("Opening connection to slave - " + connStr, 4);
                    // Opens at 115200 baud with CTS/RTS flow control; the third argument turns on
                    // timeouts.
                    port = (CommConnection) Connector.open(connStr, Connector.READ_WRITE, true);
                    try {
                        input = port.openInputStream();
                        output = port.openDataOutputStream();
                    } catch (IOException x) {
                        // A half-opened port is dropped, so the next pass opens it again.
                        try { port.close(); } catch (IOException ignored) { }
                        port = null;
                        throw x;
                    }
    
                    // A new packet engine is built only after both streams exist, and each reopen
                    // of the port gets a new one.
                    protocolEngine = new SerialPacketThread(input, output);
                    protocolEngine.begin();
                }
                
                try {
                    
                    // Each request flag is cleared before it is passed on, so one request gives
                    // one call.
                    if (hwResetRequested) {
                        hwResetRequested = false;
                        protocolEngine.requestRestart();
                    }
                    
                    if (sleepRequested) {
                        sleepRequested = false;
                        protocolEngine.requestSleep();
                    }
                    
                    // With an override on, its value is sent instead of the normal mode. For
                    // example, overrideLedOut true with value 5 sends 5 whatever ledOut holds.
                    int ledOutMode = overrideLedOut ? overrideLedOutValue : ledOut;
                    int ledGsmMode = overrideLedGsm ? overrideLedGsmValue : ledGsm;
                    
                    protocolEngine.queryStatus(outState, ledOutMode, ledGsmMode, 0x2C, 0x11);
                    
                    // Bit 0x01 of outResponse replaces outState only when bit 0x02 is set, e.g.
                    // 0x03 gives 1, 0x02 gives 0 and 0x01 changes nothing.
                    if ( (protocolEngine.outResponse & 0x02) != 0 ) {
                        outState = protocolEngine.outResponse & 0x01;
                    }
                    
                    // After startPeriodicDump sets the count to 10, the first line comes on the
                    // second pass, since 10 > 10 fails and 11 > 10 holds. After the reset to 0, a
                    // line comes every 12th pass.
                    if (periodicPrint && (dumpCount++ > 0x0A) ) {
                        logStatus();
                        dumpCount = 0x00;
                    }
                    
                    // An interrupt from setOutput or stopThread ends this sleep early and is
                    // swallowed, so the next pass sends the new state or sees running false.
                    Thread.currentThread().sleep(100L); // polling interval
                    
                } catch (InterruptedException x) {
                }
               
                // Fed after each pass, also when the sleep was cut short. An exception earlier in
                // the pass, such as a failed open, skips the feed.
                Watchdog.getInstance().feed(this, 10);  
                
            } catch (Exception x) {
                log("[ EXCEPTION ] - '" + x.toString() + "'", 2);
                x.printStackTrace();
            }
        }
        
        // The engine is halted before the streams it uses are closed, and then the output, input
        // and port are closed in that order.
        if (protocolEngine != null) {
            protocolEngine.halt();
            protocolEngine = null;
        }
        
        if (output != null) {
            try {
                output.flush();
                output.close();
                output = null;
            } catch (IOException x) {
            }
        }
        
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException x) {
            }
        }
        
        if (this.port != null) {
            try {
                this.port.close();
                this.port = null;
            } catch (IOException x) {
            }
        }
        
        log("Thread finished", 0);
    }

    public String setOutput(int key, int state) {
        // Any nonzero state gives 1, for example 7 gives 1. The interrupt makes the run loop send
        // it without waiting out its 100 ms sleep.
        outState = state != 0 ? 0x01 : 0x00;
        
        this.interrupt();
        
        return "OK";
    }

    /**
     * Read on the next poll. Passing false keeps the value, but it is not sent until the override
     * is on again.
     */
    public void setOverrideFirst(boolean on, int value) {
        overrideLedOut = on;
        overrideLedOutValue = value;
    }
    
    public void setOverrideSecond(boolean on, int value) {
        overrideLedGsm = on;
        overrideLedGsmValue = value;
    }

    public void requestWatchdogReset() {
        hwResetRequested = true;
    }
    
    public void enterSleepMode() {
        sleepRequested = true;
    }

    public int getOutState() {
        return outState;
    }

    /**
     * Stopping also logs one last status line at once, from the caller's thread.
     */
    public void stopPeriodicDump() {
        periodicPrint = false;
        logStatus();
    }
    
    public void startPeriodicDump() {
        dumpCount = 10; // wait first...
        periodicPrint = true;
    }

    /**
     * Reads the reply fields of the current packet engine. It is called from the run loop and from
     * stopPeriodicDump on another thread.
     */
    private static void logStatus() {
        // Nothing to report while the port is not open.
        if (protocolEngine == null) {
            return;
        }
        String line = "out=" + protocolEngine.outResponse + 
                " Vin=" + protocolEngine.vIn + "mV" +
                " Vbatt=" + protocolEngine.vBatt + "mV" +
                " Vcharge=" + protocolEngine.vCharge + "mV" +
                " btnCnt=" + protocolEngine.buttonCount +
                " uptime=" + protocolEngine.upTime;

        log(line, 4);
    }
    
}
