/*
 * Runnable that, while the static stopping flag is clear, logs once and asks the Main instance to
 * destroy the app unconditionally.
 */
package unnamed;

import com.dornelia.gbgs5.Main;

public final class AppStopWatchdog implements Runnable {

    /**
     * Static, so the flag is shared by every instance; it is set before destroyApp is called.
     */
    private static boolean stopping = false;

    public AppStopWatchdog(SyncSession s) {
    }

    public final void run() {

        if (!stopping) {
            ATResponseBuffer.log("@WatchdogStopApp", "Stopping app ...");
            stopping = true;
            // destroy the midlet
            Main.getInstance().destroyApp(true);
        }
    }
}
