/*
 * Carries no data; it asks the listener current at run time to supply an amount.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestSetAmount.
 */
final class RequestSetAmountTask implements Runnable {
	RequestSetAmountTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onRequestSetAmount();
	}
}
