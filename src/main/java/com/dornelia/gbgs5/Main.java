package com.dornelia.gbgs5;

import javax.microedition.midlet.MIDlet;

/**
 * This class extends the MIDlet class, providing application state transition callback methods
 *
 */
public class Main extends MIDlet {

	public static String SERIAL_NUMBER = "GD415000";
	private static Main instance = null;

	/** Product name */
	public static final String PRODUCT_NAME = "GBGS5TEST";
	/** Product version number */
	public static final String PRODUCT_VERSION = "1.07";
	/** Product number */
	public static final String PRODUCT_NUMBER = "C5-88-D9";

	private static Control worker;

	/**
	 * Indicates entry to active state, starts main business logic thread
	 */
	public void startApp() {
		// getInstance() returns null until the platform has called startApp() at least once.
		instance = this;

		System.out.println();
		System.out.println("***********************************");
		System.out.println("*           Starting up           *");
		System.out.println("***********************************");
		System.out.println();

		worker = Control.getInstance();
		worker.startRunning();
	}

	/**
	 * Unused
	 */
	public void pauseApp() {}

	/**
	 * Indicates application termination
	 *
	 * @param cond indicate whether the requester does not care (unconditional) or requests (conditional) the application termination
	 */
	public void destroyApp(boolean cond) {
		String msg = "@Main: ";

		System.out.println(msg + "------------------------------------------------------------------");
		System.out.println(msg + "--          Shutting down                                       --");
		System.out.println(msg + "------------------------------------------------------------------");

		try {
			// Relies on startApp() having set worker; it is the only place that assigns it.
			worker.stopRunning();
			// Waits for the control thread to finish before notifyDestroyed(), so its shutdown
			// completes before the platform is told the MIDlet is done.
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("@Main: APPLICATION HALTED!");
		notifyDestroyed(); // Sign off from system
	}

	public static Main getInstance() {
		return instance;
	}

}
