/*
 * Holds a ResultCode and a KSN string and, when run, passes both to CardReaderController's static
 * listener; it does not keep the controller argument.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnStartEmvResult.
 */
final class StartEmvResultTask implements Runnable {
	private final ResultCode result;
	private final String ksn;

	StartEmvResultTask(CardReaderController controller, ResultCode result, String ksn) {
		this.result = result;
		this.ksn = ksn;
	}

	public void run() {
		CardReaderController.listener.onReturnStartEmvResult(result, ksn);
	}
}
