package unnamed;

/**
 * Send AT command and wait for complete sending is finished.
 * 
 */
final class CommandTask extends StateWaitThread {

	/**
	 * The three-argument constructor sets only callback; the five-argument one sets handler, mode
	 * and persistent instead.
	 */
	private ResponseHandler handler = null, callback = null;
	private int mode;
	private boolean persistent;
	private String command;

	/**
	 * Create an instance that enables sending AT Command without receiving the response.
	 * 
	 * @param atc ATCommand object to be used.
	 * @param rh ResponseHandler to be notified with sending process.
	 * @param cmd AT Command to be sent.
	 */
	public CommandTask(ATCommand atc, ResponseHandler rh, String cmd) {
		super(atc);
		callback = rh;
		command = cmd;
	}

	/**
	 * Create an instance that enables sending AT Command and receiving the response.
	 * 
	 * @param atc ATCommand object to be used.
	 * @param rh ResponseHandler to be notified with sending process.
	 * @param resultMode how results are to be notified or buffered.
	 * @param cmd AT Command to be sent.
	 */
	public CommandTask(ATCommand atc, ResponseHandler rh, int resultMode, boolean ekomatik, String cmd) {
		super(atc);
		handler = rh;
		mode = resultMode;
		persistent = ekomatik;
		command = cmd;
	}
	
	public final void execute() {
		// Only instances built with the five-argument constructor and a non-null handler reach the
		// switch; modes outside 0 to 4 match no case.
		if ((callback == null) && (handler != null)) {
			switch (mode) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				if (command != null) {
					command.length();
				}
				break;
			}
		}
	}

}
