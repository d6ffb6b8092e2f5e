/*
 * Runnable that passes the card-number outcome and TLV text to CardReaderController's static
 * listener; the controller argument is not kept.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnEmvCardNumber.
 */
final class EmvCardNumberResultTask implements Runnable {
	private final boolean isSuccess;
	private final String tlv;

	EmvCardNumberResultTask(CardReaderController controller, boolean isSuccess, String tlv) {
		this.isSuccess = isSuccess;
		this.tlv = tlv;
	}

	public void run() {
		CardReaderController.listener.onReturnEmvCardNumber(isSuccess, tlv);
	}
}
