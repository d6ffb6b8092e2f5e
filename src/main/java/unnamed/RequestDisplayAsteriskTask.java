/*
 * Passes the number of asterisks to show to the listener current at run time; the count is not
 * checked here.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestDisplayAsterisk.
 */
final class RequestDisplayAsteriskTask implements Runnable {
	private final int numOfAsterisk;

	RequestDisplayAsteriskTask(CardReaderController controller, int numOfAsterisk) {
		this.numOfAsterisk = numOfAsterisk;
	}

	public void run() {
		CardReaderController.listener.onRequestDisplayAsterisk(numOfAsterisk);
	}
}
