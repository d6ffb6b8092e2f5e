/*
 * Carries no data; it asks the listener current at run time for the terminal time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestTerminalTime.
 */
final class RequestTerminalTimeTask implements Runnable {
	RequestTerminalTimeTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onRequestTerminalTime();
	}
}
