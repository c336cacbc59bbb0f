/*
 * Lazily created single thread that sleeps five seconds and logs free heap bytes in each loop
 * until stopMonitor clears its flag.
 */
package unnamed;

/**
 * Memory Monitoring Thread
 *
 * Used for testing.
 */
public final class MemoryMonitor extends Thread {

	private static MemoryMonitor _monitor = null;
	private boolean _enable = true;
	
	public static MemoryMonitor getInstance() {
		if (_monitor == null) {
			_monitor = new MemoryMonitor();
		}
		return _monitor;
	}

	/**
	 * Call at most once per instance, since a Thread cannot be restarted.
	 */
	public final void startMonitor() {
		_enable = true;
		start();
	}

	public final void stopMonitor() {
		_enable = false;
		// The interrupt ends the sleep early; one more log line follows before the loop exits.
		interrupt();
	}

	public final void run() {
		while (_enable) {
			try {
				sleep(5000);
			} catch (Exception e) { }
			
			ATResponseBuffer.log("***", "Free memory = " + Runtime.getRuntime().freeMemory());
		}
	}
}
