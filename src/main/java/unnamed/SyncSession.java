package unnamed;

/** ATCommand whose sendCommand() calls are serialised by synchronizing on this instance.
 */
public final class SyncSession extends ATCommand {
    /** Create a new SyncSession class.
     * @param proxy passed on to the ATCommand constructor */
    public SyncSession(boolean proxy) {
        super(proxy);
    }

    /**
     * Sends a command through ATCommand.sendCommand() while holding the lock of this instance.
     * @param command command to be sent to the modem.
     * @return the result of ATCommand.sendCommand().
     */
    public final synchronized String sendCommand(String command) {
        // All callers sharing one SyncSession wait here for each other, so this instance sends
        // only one command at a time.
        return super.sendCommand(command);
    }
}
