/*
 * Runnable that passes the PIN-encryption table to CardReaderController's static listener, read
 * when run() executes.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnEncryptPinResult.
 */
final class EncryptPinResultTask implements Runnable {
	private final Hashtable<String, String> data;

	EncryptPinResultTask(CardReaderController controller, Hashtable<String, String> data) {
		this.data = data;
	}

	public void run() {
		CardReaderController.listener.onReturnEncryptPinResult(data);
	}
}
