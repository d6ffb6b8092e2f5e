/*
 * Carries no data; it only triggers onPrintDataCancelled on whichever listener
 * CardReaderController holds when it runs.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onPrintDataCancelled.
 */
final class PrintDataCancelledTask implements Runnable {
	PrintDataCancelledTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onPrintDataCancelled();
	}
}
