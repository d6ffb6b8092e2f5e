/*
 * Runnable that passes the master-key disable outcome to CardReaderController's static listener,
 * read when run() executes.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnDisableInjectMasterKey.
 */
final class DisableInjectMasterKeyTask implements Runnable {
	private final boolean isSuccess;

	DisableInjectMasterKeyTask(CardReaderController controller, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void run() {
		CardReaderController.listener.onReturnDisableInjectMasterKey(isSuccess);
	}
}
