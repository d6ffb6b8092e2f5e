/*
 * Captures the confirmation flag at construction, so the listener receives the value from the time
 * the task was built.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnAmountConfirmResult.
 */
final class AmountConfirmResultTask implements Runnable {
	private final boolean isConfirmed;

	AmountConfirmResultTask(CardReaderController controller, boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public void run() {
		CardReaderController.listener.onReturnAmountConfirmResult(isConfirmed);
	}
}
