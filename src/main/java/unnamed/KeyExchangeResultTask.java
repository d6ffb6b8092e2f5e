/*
 * Captures the success flag and data table when built; CardReaderController's static listener is
 * looked up only in run(), when the post executes.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnKeyExchangeResult.
 */
final class KeyExchangeResultTask implements Runnable {
	private final boolean isSuccess;
	private final Hashtable<String, String> data;

	KeyExchangeResultTask(CardReaderController controller, boolean isSuccess, Hashtable<String, String> data) {
		this.isSuccess = isSuccess;
		this.data = data;
	}

	public void run() {
		CardReaderController.listener.onReturnKeyExchangeResult(isSuccess, data);
	}
}
