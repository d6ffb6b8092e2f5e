/*
 * Runnable that passes the amount-input disable outcome to CardReaderController's static listener,
 * read when run() executes.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnDisableInputAmountResult.
 */
final class DisableInputAmountResultTask implements Runnable {
	private final boolean isSuccess;

	DisableInputAmountResultTask(CardReaderController controller, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void run() {
		CardReaderController.listener.onReturnDisableInputAmountResult(isSuccess);
	}
}
