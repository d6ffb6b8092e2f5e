/*
 * Carries one success flag to the static CardReaderController.listener, which is looked up when
 * run executes, not when the task is built.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnPowerOffIccResult.
 */
final class PowerOffIccResultTask implements Runnable {
	private final boolean isSuccess;

	PowerOffIccResultTask(CardReaderController controller, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void run() {
		CardReaderController.listener.onReturnPowerOffIccResult(isSuccess);
	}
}
