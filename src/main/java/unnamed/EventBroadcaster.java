/*
 * Holds a table of CommandHandler objects for one ATCommand and sends each broadcast event to all
 * of them. Each handler runs on its own CommandTask thread with the event type, success flag and
 * data.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

class EventBroadcaster {

    private Hashtable handlers;
    private final ATCommand owner;



    private EventBroadcaster( ATCommand owner, byte unused ) {
        this.owner = owner;
        this.handlers = new Hashtable(10);
    }

    public final synchronized void clearHandlers() {
        this.handlers.clear();
    }

    /**
     * Starts one CommandTask per handler and returns without waiting for them. The lock covers
     * only the walk over the table, so clearHandlers cannot run in the middle of it.
     */
    public final synchronized void broadcast( int eventType, boolean isSuccess, String eventData ) {
        Enumeration handlerEnum = this.handlers.elements();

        while(handlerEnum.hasMoreElements()) {
            (new CommandTask(this.owner, (CommandHandler)handlerEnum.nextElement(), eventType, isSuccess, eventData)).start();
        }

    }

    EventBroadcaster( ATCommand owner ) {
        this(owner, (byte) 0);
    }
}
