/*
 * Captures the reader's amount table at construction and hands that same Hashtable to
 * CardReaderController's static listener when run.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnAmount.
 */
final class AmountTask implements Runnable {
	private final Hashtable<String, String> data;

	AmountTask(CardReaderController controller, Hashtable<String, String> data) {
		this.data = data;
	}

	public void run() {
		CardReaderController.listener.onReturnAmount(data);
	}
}
