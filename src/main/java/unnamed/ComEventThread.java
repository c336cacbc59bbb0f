package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;

/** This is the event thread linking Java and native code. */
final class ComEventThread extends Thread {
    /** Reference to our parent <code>ATCommand</code>. */
    private final ATCommand session;

    /** Create a new ComEventThread.
     * @param session initialise reference to our parent <code>ATCommand</code> */
    ComEventThread(ATCommand session) {
        this.session = session;
    }

    /** Waits for events of the native library and handles received data, V24 signal changes,
     * multiplexer option changes and connection state changes. Ends on event 4 in state 5. */
    public final void run() {
        setPriority(MAX_PRIORITY);

        synchronized (this) {
            // Wakes any thread waiting on this thread object, signalling that the event loop is
            // about to start.
            notifyAll();
        }

        while (true) {
            try {
                // blocks until the native library reports the next event
                int event = ATCommandHelper.nativeWaitCom(ATCommand.getHandle(session));

                // Every state change below happens under the session monitor, which is the same
                // monitor that waiting callers are woken on.
                synchronized (ATCommand.self(session)) {
                    switch (event) {
                    // Event 1: in states 0, 1 and 4, processPending() runs. State 2 first reports
                    // the line as event 4 and returns to state 0. State 3 only wakes waiters.
                    case 1:
                        ATCommand.setResponse(session, null);
                        switch (ATCommand.getState(session)) {
                        case 0:
                        case 1:
                        case 4:
                            break;
                        case 2:
                            ATCommand.getListener(session).reset();
                            ATCommand.getNotifier(session).fire(4, false, ATCommand.getListener(session).nextLine());
                            ATCommand.setState(session, 0);
                            break;
                        case 3:
                            ATCommand.self(session).notifyAll();
                            // continue skips processPending() and releases the lock before the
                            // next native wait.
                            continue;
                        default:
                            continue;
                        }
                        processPending();
                        break;
                    case 2:
                        int data = ATCommandHelper.nativeReadV24(ATCommand.getHandle(session));

                        // The old value is kept so that changes can be detected. V24 bits 0x10,
                        // 0x40 and 0x80 map to notifier events 1, 2 and 0.
                        int old = ATCommand.getLastResult(session);
                        // remove current status, add current one
                        ATCommand.setLastResult(session, (ATCommand.getLastResult(session) & (~0xff))
                                | (data & 0xff));

                        // fire signal event listeners as necessary
                        if ((old & 0x10) != (data & 0x10)) {
                            ATCommand.getNotifier(session).fire(1, (data & 0x10) != 0, null);
                        }
                        if ((old & 0x40) != (data & 0x40)) {
                            ATCommand.getNotifier(session).fire(2, (data & 0x40) != 0, null);
                        }
                        if ((old & 0x80) != (data & 0x80)) {
                            ATCommand.getNotifier(session).fire(0, (data & 0x80) != 0, null);
                        }
                        break;
                    case 3:
                        // Event 3: the multiplexer options occupy bits 8 to 15 of the last result.
                        int mux = ATCommandHelper.nativeReadOpt(ATCommand.getHandle(session));

                        old = ATCommand.getLastResult(session);
                        // remove current status, add current one
                        ATCommand.setLastResult(session, (ATCommand.getLastResult(session) & (~0xff00))
                                | (mux & 0xff00));

                        // When bit 0x4000 turns on, it is cleared again in the stored result. When
                        // it turns off, the session leaves transparent mode (unless in state 4),
                        // drops the next line, wakes waiters and fires event 3 with false.
                        if ((old & 0x4000) != (mux & 0x4000)) {
                            if ((mux & 0x4000) != 0) {
                                ATCommand.setLastResult(session, ATCommand.getLastResult(session) & ~0x4000);
                            }
                            else {
                                if (ATCommand.getState(session) != 4) {
                                    ATCommand.setState(session, 0);
                                    ATCommand.getListener(session).nextLine();
                                    ATCommand.self(session).notifyAll();
                                }
                                ATCommand.getNotifier(session).fire(3, false, null);
                            }
                        }
                        break;
                    // Event 4 ends the thread only in state 5. In any other state it is ignored.
                    case 4:
                        // the thread only terminates in state 5
                        if (ATCommand.getState(session) == 5) {
                            ATCommand.self(session).notifyAll();
                            return;
                        }
                        continue;
                    // Event 5 handles pending data and then moves to state 2. Event 6 reports the
                    // next line and returns to state 0. Event 7 moves to state 2 and resets the
                    // listener.
                    case 5:
                        processPending();
                        ATCommand.setState(session, 2);
                        break;
                    case 6:
                        ATCommand.getNotifier(session).fire(4, false, ATCommand.getListener(session).nextLine());
                        ATCommand.setState(session, 0);
                        break;
                    case 7:
                        ATCommand.setState(session, 2);
                        ATCommand.getListener(session).reset();
                        break;
                    }
                }
            }
            catch (IOException e) {
                // A failed native call is printed and the loop continues. Event 4 in state 5 is
                // the only exit.
                System.out.println(e);
            }
        }
    }

    /** Process information received during command respone arrival or
     * event notification if no final response received. */
    private void processPending() {
        // A null response means no final response has arrived yet.
        ATCommand.setResponse(session, ATCommand.getListener(session).readResponse());

        if (ATCommand.getResponse(session) != null) {
            // wake up waiting thread (allows non-blocking calls as well)
            ATCommand.self(session).notifyAll();

            // hand the response to the pending command
            if (ATCommand.getPendingCommand(session) != null) {
                // The task runs on its own thread. It is started while the session monitor is
                // still held, so it cannot take that monitor until this event is finished.
                new CommandTask(session, ATCommand.getPendingCommand(session), ATCommand.getResponse(session)).start();
                // Clearing the pending command ensures a response is delivered to it only once.
                ATCommand.clearPending(session, null);
            }

            // process pending
            if (ATCommand.getListener(session).hasPending()) {
                // we have a real state change
                ATCommand.setState(session, 3);
                // Bit 0x4000 recorded here is what event 3 compares against to detect the end of
                // transparent mode.
                ATCommand.setLastResult(session, ATCommand.getLastResult(session) | 0x4000);
                // raise another native event while holding the lock
                ATCommandHelper.nativeNotifyCom(ATCommand.getHandle(session));
                ATCommand.getNotifier(session).fire(3, true, null);
                // Returning skips the buffer-size check below.
                return;
            }
        }
        // more than 1024 bytes buffered without a final response
        else if (ATCommand.getListener(session).available() > 1024) {
            // Over 1024 buffered bytes without a final response: a pending command is handed the
            // next line and stays pending. Otherwise an escape is sent.
            if (ATCommand.getPendingCommand(session) != null) {
                // hand the next line to the pending command
                new CommandTask(session, ATCommand.getPendingCommand(session), ATCommand.getListener(session)
                        .nextLine()).start();
            }
            else {
                ATCommand.sendEscape(session);
            }
        }
    }
}
