/*
 * Passes the print data index and the reprint flag together to the listener current at run time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestPrintData.
 */
final class RequestPrintDataTask implements Runnable {
	private final int index;
	private final boolean isReprint;

	RequestPrintDataTask(CardReaderController controller, int index, boolean isReprint) {
		this.index = index;
		this.isReprint = isReprint;
	}

	public void run() {
		CardReaderController.listener.onRequestPrintData(index, isReprint);
	}
}
