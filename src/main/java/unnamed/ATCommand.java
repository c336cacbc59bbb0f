package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
* The class <code>ATCommand</code> encapsulates the command<br>
* parser and interacts with the clients.<br>
* <br>
* It deals with the opening/closing of the parser<br>
* instances and sending/receiving of the AT commands.<br>
* <br>
* Two types of operations are distinguished: <br>
* 1) command mode and 2) transparent data mode.<br>
*/
public class ATCommand {

	// states:
	private final static int IDLE = 0;
	private final static int COMMAND = 1;
	private final static int REPLY = 2;
	private final static int TRANS_DATA = 3;
	private final static int TRANS_DATA_ENDING = 4;
	private final static int STOPPED = 5;	

	/**
	 * Holds one of the constants above; it is read and written only inside methods synchronized on
	 * this instance.
	 */
	private int state;
	private int lastResult;	
	/**
	 * Sent by abortCommand to interrupt a running command: two carriage returns followed by ESC
	 * (0x1B).
	 */
	private final static byte[] escapeSequence = { '\r', '\r', (byte) 0x1B };	
	private ResponseHandler pending;
	private String response;

    /**
     * Handle of the native command parser (-2 while not open).
     */
    private int handle = -2;    
	/**
	 * Counters.
	 */
	private int sentCount, receivedCount;

	private final Object lock;
	
    /**
     * Internal objects.
     */
	private final ComEventThread reader = new ComEventThread(this);
	private final EventBroadcaster notifier = new EventBroadcaster(this);
	private final ResponseReader listener = new ResponseReader(this);		
    
    /**
     * Open a command parser.<br> 
     * After a successful return, the state of the instance is IDLE.<br>
     * 
     * @param wait Flag requesting for free parser, if it is busy.
     * @throws IllegalStateException If there is no free AT interpreter instance.
     */
    public ATCommand(boolean wait) {
    	
		state = IDLE;
		response = null;
		pending = null;
		lastResult = 0;
		new TransparentOutputStream(this);
		new TransparentInputStream(this);
		lock = new Object();

    	// open port
		handle = ATCommandHelper.nativeOpenATCommand(wait);
    	// test for handle: -5 means no free instance, other negative values mean failure
		if (handle == -5) {
			// The -5 check must stay ahead of the general negative check, or a busy parser would
			// surface as CommandFailedException instead of IllegalStateException.
			throw new IllegalStateException("No free AT interpreter instance");
		}
		if (handle < 0) {
			// throwUnchecked throws before returning, so this outer throw never runs; it only lets
			// the checked exception leave a constructor that declares none.
			throw throwUnchecked(new CommandFailedException());
		}
				
		// start reader thread
		synchronized (reader) {
			// Starting inside the block means a notify on reader from the new thread cannot be
			// lost before wait() releases the monitor; an interrupt ends the wait early.
			reader.start();
			try {
				reader.wait();
			} catch (InterruptedException e) {
			}
		}
    }

    /**
     * Close parser.
     * After this, there are no more events to be broadcasted for the current instance.
     * There are no pending messages at the instance either.
     */
    public final synchronized void release() {
    	
		// delete event receivers 
		notifier.clearHandlers();
				
		// only if parser is open  
		if (handle >= 0) {
    		// if there is a running command, abort it
    		try { abortCommand(); }
    		catch (Exception e) { /* ignore */ }
    		// notify reader that parser will be closed - reader should correctly shut down
    		state = STOPPED;
			// STOPPED is set before waking waiters and the native layer, so every woken thread
			// sees the instance as closed.
			notifyAll();
			ATCommandHelper.nativeNotifyCom(handle);
			// and wait for reader thread to come back
			try { 
				// Blocks until another thread notifies this instance; an interrupt skips the join
				// and goes straight to closing the handle.
				wait();
				reader.join(); }
			catch (InterruptedException e) { /* ignore */ }
			// close parser in native layer
			ATCommandHelper.nativeCloseATCommand(handle);
		} 
		
		// mark as closed (invalid handle)
	    handle = -2;
    }    
    

    /**
     * Synchronous send command
     * Sends the <code>command</code> to the parser and waits for the response.<br>
     * This command is not possible while a command is running, in transparent<br>
     * data mode or after the instance has been released.
     * 
     * @param command An AT type command. This could also be AT+CMD=? or AT+CMD?.
     * @return result
     * @throws IllegalStateException 1) If the parser has been closed via <code>release()</code>.<br>
     * 2) If the parser is in transparent data mode.<br> 
     * 3) If there is a command already running.
     * @throws IllegalArgumentException 1) If command is empty.<br> 
     * 2) If command is null.<br> 
     * 3) If command length is > 1024.
     */
	public synchronized String sendCommand(String command) {
		// The monitor is released while waiting, so the reply path can enter; after an interrupt
		// the current value of response is returned as is.
		writeCommand(command, null);
		try { wait(); } 
    	catch (InterruptedException e) { 
    		// ignore and continue
    	}
		return response;
	}

    /**
     * Request the parser to send the <code>cmd</code>.<br>
     * The command is split after each Carriage Return character and<br>
     * every part is sent separately.<br>
     * 
     * @param command An AT type command. This could also be AT+CMD=? or AT+CMD?.
     * @param handler Handler for the AT result.
     * @throws IllegalStateException 1) If the parser has been closed via <code>release()</code>.<br>
     * 2) If the parser is in transparent data mode.<br> 
     * 3) If there is a command already running.
     * @throws IllegalArgumentException 1) If command is empty.<br> 
     * 2) If command is null.<br> 
     * 3) If command length is > 1024.
     */
	private synchronized void writeCommand(String command, ResponseHandler handler) {
		// check for valid command

		if (command == null) {
			// Checks run in this order: null, then empty, then more than 1024 characters. Exactly
			// 1024 is accepted.
			throw new IllegalArgumentException("Null object passed");
		} 
		if (command.length() == 0) {
			throw new IllegalArgumentException("Empty command passed");
		}
		if (command.length() > 1024) {
			throw new IllegalArgumentException("AT command too long");
		}
		
		// IDLE and REPLY fall through and allow sending; the state is checked once for all chunks
		// below.
		switch (state) {
		case COMMAND:
			throw new IllegalStateException("There is already an AT command running");
		case TRANS_DATA:
		case TRANS_DATA_ENDING:
			throw new IllegalStateException("ATCommand instance is in transparent data mode");
		case STOPPED:
			throw new IllegalStateException("ATCommand instance has been released");
		}		

		// Each chunk keeps its own CR: "AT\rAT+X" sends "AT\r" then "AT+X". A trailing CR leaves
		// an empty remainder and ends the loop.
		while ( !command.equals("") ) {
			String cmdLine;
			
			//
			// search for carriage return (13)
			//
			
			int crPos = command.indexOf(13);
			if (crPos != -1) {
				cmdLine = command.substring(0, crPos + 1);
				command = command.substring(crPos + 1);
			} 
			else {
				cmdLine = command;
				command = "";
			}
			
			// send command

			byte [] text;
			try {
				// If US-ASCII is unavailable, the platform default charset is used instead.
				text = cmdLine.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				text = cmdLine.getBytes();
			}

			try {
				// State goes to COMMAND before every chunk; on an IOException it goes back to IDLE
				// so later commands are not rejected as already running.
				pending = null;
				state = COMMAND;
				ATCommandHelper.nativeSendBytes(handle, text, 0, text.length);
			} catch (IOException ioex) {
				pending = null;
				state = IDLE;
				throw throwUnchecked(new CommandFailedException());
			} 
		}

	}
    
    
    /** Request the command parser to abort running command.<br>
     * 
     * @throws IllegalStateException 1) If the parser has been closed via <code>release()</code>.<br>
     * 2) If the parser is not in <code>COMMAND</code> mode.<br>
     * @throws CommandFailedException If aborting the command failed.
     */  
    private synchronized void abortCommand() throws CommandFailedException {
    	
		// Only COMMAND passes this switch.
		switch (state) {
		case IDLE:
		case REPLY:
			throw new IllegalStateException("There is currently no AT command running");
		case TRANS_DATA:
		case TRANS_DATA_ENDING:
			throw new IllegalStateException("ATCommand instance is in transparent data mode");
		case STOPPED:
			throw new IllegalStateException("ATCommand instance has been released");
		}		

		try {
			// Any exception, including an interrupt of the wait, resets the state to IDLE and
			// wakes waiters before reporting the failure.
			sendEscapeSequence();
			wait();
		} catch (Exception e) {
			state = IDLE;
			notifyAll();
			throw new CommandFailedException();
		}
    } 
    

	/**
	 * Send errors are swallowed, so abortCommand waits even when the sequence did not go out.
	 */
	private void sendEscapeSequence() {
	    try {
	    	ATCommandHelper.nativeSendBytes(handle,
	                escapeSequence,
	                0,
	                escapeSequence.length);
	    }
	    catch (IOException ioex) { /* ignore */ }
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// The cast is unchecked, so the original exception object is thrown unchanged whatever T
		// is inferred as.
		throw (T) thrown;
	}
	
}
