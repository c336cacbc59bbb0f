package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Checks the registered clients every second and resets the module when a client has not fed the watchdog
 * for too long.
 * 
 */ 
public final class Watchdog extends Thread {
    /**
     * Milliseconds during which at least one client may stay expired before a reset is triggered.
     */
    private long timeout = 15000; // how long clients may stay expired before a reset
    private static Watchdog instance = null;
    private static SyncSession session = null;
    private boolean running = false;
    private Hashtable clients = new Hashtable(); // client object -> ExpiringValue

    /**
     * After run() ends, instance is null again, so the next call builds a fresh thread, since a
     * finished Thread cannot be started again.
     */
    public static Watchdog getInstance() {
        if (instance == null) {
            instance = new Watchdog();
        }
        return instance;
    }

    public static void registerSession(SyncSession sSession) {
        session = sSession;
    }

    public final void startWatchdog() {
        running = true;
        // Thread.start() works once per instance. A second call on the same instance throws
        // IllegalThreadStateException.
        start();
    }

    public final void stopWatchdog() {
        running = false;
        // The interrupt cuts the current 1-second sleep short, so the loop sees running as false
        // right away.
        this.interrupt();
    }

    private static void logMessage(String message) {
        ATResponseBuffer.log("@Watchdog", message);
    }

    /**
     * Own thread running.
     */
    public final void run() {
        long checkCycleStart = System.currentTimeMillis();
        while (running) {
            try {
                this.sleep(1000);
                long checkCycleEnd = System.currentTimeMillis();
                // allResponding stays true only when no client has expired. A reset happens only
                // when it is false.
                boolean allResponding = true;
                for (Enumeration elements = clients.elements(); elements.hasMoreElements();) {
                    ExpiringValue client = (ExpiringValue) elements.nextElement();
                    if (client.isExpired(checkCycleEnd)) {
                        allResponding = false;
                        logMessage("[ERROR] - Client is not responding: " + client.getText());
                    }
                }
                if (!allResponding) {
                    // The window counts from the last cycle with no expired client.
                    // checkCycleStart is not moved after a reset, so the reset repeats each cycle
                    // while any client stays expired.
                    if ((checkCycleEnd - checkCycleStart) >= timeout) {
                        logMessage("[ERROR] - Patience is over --> RESET");
                        resetDevice();
                    }
                } else {
                    // A cycle with no expired client restarts the window.
                    checkCycleStart = checkCycleEnd;
                }
            } catch (InterruptedException ie) {
            } catch (Exception e) {
                logMessage("[EXCEPTION] - " + e.getMessage());
                e.printStackTrace();
            }
        }
        logMessage("Thread finished");
        instance = null;
    }

    public final void register(Object o) {
        // Keyed by the object itself. Registering the same object again replaces its entry.
        clients.put(o, new ExpiringValue(this, o.getClass().getName()));
    }

    /**
     * A registered client calls this method regularly to feed the watchdog.
     * 
     * @param o the registered instance which feeds the watchdog.
     * @param timeoutSeconds how long the client may go without feeding, in seconds.
     */
    public final void feed(Object o, int timeoutSeconds) {
        try {
            ExpiringValue client = (ExpiringValue) clients.get(o);
            // An unregistered object gives null here, and the resulting exception leads to a
            // device reset.
            client.setTimeoutSeconds(timeoutSeconds);
        } catch (Exception e) {
            logMessage("[EXCEPTION] - Unregisted client tries to use Watchdog, e - " + e.getMessage());
            e.printStackTrace();
            resetDevice();
        }
    }

    public static void resetDevice() {
        // The reset runs on a new thread using the session given to registerSession, which is null
        // if registerSession was never called.
        new Thread(new DeviceResetWatchdog(session)).start();
    }

    public static void rebootDevice() {
        new Thread(new AppStopWatchdog(null)).start();
    }
}
