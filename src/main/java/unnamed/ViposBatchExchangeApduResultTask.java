/*
 * Holds a table of APDU results keyed by Integer and, when run, passes it to
 * CardReaderController's static listener; it does not keep the controller argument.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnViposBatchExchangeApduResult.
 */
final class ViposBatchExchangeApduResultTask implements Runnable {
	private final Hashtable<Integer, String> data;

	ViposBatchExchangeApduResultTask(CardReaderController controller, Hashtable<Integer, String> data) {
		this.data = data;
	}

	public void run() {
		CardReaderController.listener.onReturnViposBatchExchangeApduResult(data);
	}
}
