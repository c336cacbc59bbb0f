package unnamed;

/** Thread to wait for a previous command to be completed before executing another command. */
abstract class StateWaitThread extends Thread {
    /** Our parent ATCommand. */
    private final ATCommand session;
    /** Our current state as number of command we have to wait for. */
    private int state;

    /** Create a new StateWaitThread.
     * @param session initialise reference to our parent <code>ATCommand</code> */
    public StateWaitThread(ATCommand session) {
        this.session = session;
        synchronized (ATCommand.getLock(session)) {
            // The turn number is taken under the lock when the thread is built, so turns follow
            // construction order, not start order.
            state = ATCommand.nextSentCount(session);
        }
    }

    /** Work of this thread, run once all previous commands have finished. */
    public abstract void execute();

    /** Waits for the turn of this thread, runs execute() and then lets the next waiting thread go on. */
    public void run() {
        /** Suspend to wait for previous commands to be finished. */
        synchronized (ATCommand.getLock(session)) {
            try {
                // The count is re-checked after every wakeup because notifyAll wakes every waiter.
                // An interrupt ends the wait early, and execute() then runs before its turn.
                while (ATCommand.getReceivedCount(session) != state) {
                    ATCommand.getLock(session).wait();
                }
            }
            catch (InterruptedException e) {
            }
        }
        /** Run our code. */
        try {
            execute();
        } finally {
            /** And notify we are done. */
            // Also when execute() threw, so the commands waiting behind this one get their turn.
            synchronized (ATCommand.getLock(session)) {
                ATCommand.nextReceivedCount(session);
                // notifyAll rather than notify, since each waiter is waiting for a different count.
                ATCommand.getLock(session).notifyAll();
            }
        }
    }
}
