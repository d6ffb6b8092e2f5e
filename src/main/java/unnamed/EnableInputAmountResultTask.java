/*
 * Runnable that passes the amount-input enable outcome to CardReaderController's static listener,
 * read when run() executes.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnEnableInputAmountResult.
 */
final class EnableInputAmountResultTask implements Runnable {
	private final boolean isSuccess;

	EnableInputAmountResultTask(CardReaderController controller, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void run() {
		CardReaderController.listener.onReturnEnableInputAmountResult(isSuccess);
	}
}
