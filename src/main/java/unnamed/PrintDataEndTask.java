/*
 * Carries no data; it only triggers onPrintDataEnd on the listener CardReaderController holds at
 * run time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onPrintDataEnd.
 */
final class PrintDataEndTask implements Runnable {
	PrintDataEndTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onPrintDataEnd();
	}
}
