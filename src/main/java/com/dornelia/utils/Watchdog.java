/*
 * Background thread that resets the device when registered clients stop reporting in. Each client
 * registers once and then calls kick with a deadline in seconds. Once per second run checks all
 * deadlines; if some client has been overdue for 15 seconds, it starts a reset thread. That thread
 * sends the reset command through the SyncAtCommand given to registerAtCommand. The instance is a
 * lazily created singleton, and the loop and the deadlines both use the jump-corrected Timed
 * clock.
 */
package com.dornelia.utils;

import com.dornelia.log.Logger;
import com.dornelia.modem.SyncAtCommand;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Watchdog thread
 * Watches health of registered clients
 */
public class Watchdog extends Thread {

    /**
     * How long clients may stay overdue, with no check in between where all respond, before the
     * device is reset.
     */
    private long TIMEOUT_ALL_RESPONDING = 15 * 1000; // ms
    private static Watchdog instance = null;
    /**
     * Static so the static deviceReset can reach it; it stays null until registerAtCommand is
     * called.
     */
    private static SyncAtCommand atc = null;

    private boolean bRunning = false;
    public final static int iLogLevel = 4;

    private Hashtable clients = new Hashtable();

//-----------------------------------------------------------------------------

    public static Watchdog getInstance() {
        if (instance == null) {
            instance = new Watchdog();
        }
        return instance;
    }

//-----------------------------------------------------------------------------

    public void registerAtCommand(SyncAtCommand aSyncAtCommand) {
        atc = aSyncAtCommand;
    }

//-----------------------------------------------------------------------------

    public void startRunning() {
        bRunning = true;
        // Thread.start throws IllegalThreadStateException if called a second time on the same
        // object.
        start();
    }

//-----------------------------------------------------------------------------

    public void stopRunning() {
        bRunning = false;
        // The interrupt cuts the one-second sleep short, so the loop sees bRunning false without
        // waiting.
        this.interrupt();
    }

//-----------------------------------------------------------------------------    

    protected static void log(String line) {
        log(line, 4);
    }

//-----------------------------------------------------------------------------

    protected static void log(String line, int level) {
        // With iLogLevel fixed at 4, messages of level 4 or lower are logged and higher levels are
        // dropped; the one-argument form uses level 4.
        if (iLogLevel >= level) {
            Logger.log("@Watchdog", line);
        }
    }

//-----------------------------------------------------------------------------    

    public void run() {

        // Thread start counts as a moment when all clients responded, so the 15 s patience runs
        // from then.
        long iLastAllReponding = Timed.currentTimeMillis();

        while (bRunning) {

            try {
                sleep(1000);

                // check all clients
                long iNow = Timed.currentTimeMillis();
                boolean bAllResponding = true;
                Enumeration e = clients.elements();
                while (e.hasMoreElements()) {
                    WatchdogClient wc = (WatchdogClient) e.nextElement();
                    // Clients whose deadline is unset or still ahead count as responding.
                    if (wc.ist(iNow)) {
                        bAllResponding = false;
                        log("[ERROR] - Client is not responding: " + wc.getName());
                    }
                }
                if (bAllResponding) {
                    iLastAllReponding = iNow;
                } else { // not all responding
                    // Example: if the last check where all responded was at 100 s, a reset starts
                    // at the first failing check at or after 115 s. A reset is requested again on
                    // each later failing check, and WatchdogDeviceReset sends the command only
                    // once unless that send failed.
                    if ((iNow - iLastAllReponding) >= TIMEOUT_ALL_RESPONDING) {
                        // no response from timeout period
                        log("[ERROR] - Patience is over --> RESET");
                        deviceReset();
                    }
                }

            } catch (InterruptedException ie) {
            } catch (Exception e) {
                log("[EXCEPTION] - " + e.getMessage());
                e.printStackTrace();
            }
        }
        log("Thread finished");
        // Clearing the singleton lets getInstance build a fresh thread after a stop.
        instance = null;
    }

//-----------------------------------------------------------------------------    

    public void register(Object client) {
        // Keyed by the client object itself. The entry starts with no deadline, so a client is not
        // watched until its first kick, and registering again clears its deadline.
        clients.put(client, new WatchdogClient(client.getClass().getName()));
    }

//-----------------------------------------------------------------------------    

    public void kick(Object client, int nextLimit) {
        // Kicks made before startRunning or after the thread ends are ignored.
        if (isAlive()) {
            try {
                // An unregistered client gets null here; the resulting exception is caught below
                // and resets the device.
                WatchdogClient wc = (WatchdogClient) clients.get(client);
                wc.setNext(nextLimit);
            } catch (Exception e) {
                log("[EXCEPTION] - Unregisted client tries to use Watchdog, e - " + e.getMessage());
                e.printStackTrace();
                deviceReset();
            }
        }
    }

//-----------------------------------------------------------------------------    

    public static void deviceReset() {
        // Runs the reset on its own thread so the caller, including this watchdog loop, does not
        // block on the AT command.
        new Thread(new WatchdogDeviceReset(atc)).start();
    }

//-----------------------------------------------------------------------------

    private class WatchdogClient {

        private long iNext = 0;
        private String sName;

        public WatchdogClient(String name) {
            sName = name;
        }

        /**
         * Returns true if the client's deadline is set and has passed
         */
        public boolean ist(long iNow) {
            // An iNext of 0 means no deadline was ever set.
            return iNow >= iNext && iNext != 0;
        }

        /**
         * Klient define new waiting limit, as second delta (eg. in 60
         * seconds...)
         */
        public void setNext(long iNextDelta) {
            // The delta is in seconds: setNext(60) sets the deadline 60000 ms after now.
            iNext = Timed.currentTimeMillis() + iNextDelta * 1000;
        }

        public String getName() {
            return sName;
        }

    }

}
