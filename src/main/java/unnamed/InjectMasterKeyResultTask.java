/*
 * Captures the success flag and data table when built; CardReaderController's static listener is
 * read only in run(), so whichever listener is set when the post executes gets the call.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnInjectMasterKeyResult.
 */
final class InjectMasterKeyResultTask implements Runnable {
	private final boolean isSuccess;
	private final Hashtable<String, String> data;

	InjectMasterKeyResultTask(CardReaderController controller, boolean isSuccess, Hashtable<String, String> data) {
		this.isSuccess = isSuccess;
		this.data = data;
	}

	public void run() {
		CardReaderController.listener.onReturnInjectMasterKeyResult(isSuccess, data);
	}
}
