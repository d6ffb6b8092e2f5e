/*
 * Passes the cancel outcome to the listener, reading the static CardReaderController listener only
 * when the task runs.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnCancelCheckCardResult.
 */
final class CancelCheckCardResultTask implements Runnable {
	private final boolean isSuccess;

	CancelCheckCardResultTask(CardReaderController controller, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void run() {
		CardReaderController.listener.onReturnCancelCheckCardResult(isSuccess);
	}
}
