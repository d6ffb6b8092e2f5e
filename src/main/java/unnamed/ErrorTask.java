/*
 * Runnable that reports a CommandError and its message to CardReaderController's static listener;
 * the listener is read when run() executes.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onError.
 */
final class ErrorTask implements Runnable {
	private final CommandError errorState;
	private final String errorMessage;

	ErrorTask(CardReaderController controller, CommandError errorState, String errorMessage) {
		this.errorState = errorState;
		this.errorMessage = errorMessage;
	}

	public void run() {
		CardReaderController.listener.onError(errorState, errorMessage);
	}
}
