/*
 * Captures the success flag, the APDU string and its length at construction, so that all three
 * reach CardReaderController's static listener together when run.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnApduResult.
 */
final class ApduResultTask implements Runnable {
	private final boolean isSuccess;
	private final String apdu;
	private final int apduLength;

	ApduResultTask(CardReaderController controller, boolean isSuccess, String apdu, int apduLength) {
		this.isSuccess = isSuccess;
		this.apdu = apdu;
		this.apduLength = apduLength;
	}

	public void run() {
		CardReaderController.listener.onReturnApduResult(isSuccess, apdu, apduLength);
	}
}
