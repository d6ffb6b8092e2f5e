/*
 * Runnable that passes the card-data outcome and TLV text to CardReaderController's static
 * listener; the controller argument is not kept.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnEmvCardDataResult.
 */
final class EmvCardDataResultTask implements Runnable {
	private final boolean isSuccess;
	private final String tlv;

	EmvCardDataResultTask(CardReaderController controller, boolean isSuccess, String tlv) {
		this.isSuccess = isSuccess;
		this.tlv = tlv;
	}

	public void run() {
		CardReaderController.listener.onReturnEmvCardDataResult(isSuccess, tlv);
	}
}
