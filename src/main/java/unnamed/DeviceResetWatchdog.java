/*
 * Runnable that, while the static flag is clear, logs and sends the reset command at+cfun=1,1
 * through the given session, printing any CommandFailedException.
 */
package unnamed;

public final class DeviceResetWatchdog implements Runnable {

    private SyncSession session;
    private static boolean resetting = false;

    public DeviceResetWatchdog(SyncSession s) {
        session = s;
    }

    public final void run() {

        if (!resetting) {
            ATResponseBuffer.log("@WatchdogDeviceReset", "Going to RESET!");
            // Set before sending, so a failed send still blocks later runs.
            resetting = true;
            try {
                session.sendCommand("at+cfun=1,1\r");
            } catch (CommandFailedException e) {
                e.printStackTrace();
            }
        }
    }
}
