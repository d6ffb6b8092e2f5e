/*
 * Carries no data; it asks the listener current at run time to clear its display.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestClearDisplay.
 */
final class RequestClearDisplayTask implements Runnable {
	RequestClearDisplayTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onRequestClearDisplay();
	}
}
