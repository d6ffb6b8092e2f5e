/*
 * Runnable that passes the load-log strings to CardReaderController's static listener, read when
 * run() executes.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnEmvLoadLog.
 */
final class EmvLoadLogTask implements Runnable {
	private final String[] loadLogs;

	EmvLoadLogTask(CardReaderController controller, String[] loadLogs) {
		this.loadLogs = loadLogs;
	}

	public void run() {
		CardReaderController.listener.onReturnEmvLoadLog(loadLogs);
	}
}
