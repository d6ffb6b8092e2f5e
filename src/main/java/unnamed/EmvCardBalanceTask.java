/*
 * Runnable that passes the balance outcome and its TLV text to CardReaderController's static
 * listener, read when run() executes.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnEmvCardBalance.
 */
final class EmvCardBalanceTask implements Runnable {
	private final boolean isSuccess;
	private final String tlv;

	EmvCardBalanceTask(CardReaderController controller, boolean isSuccess, String tlv) {
		this.isSuccess = isSuccess;
		this.tlv = tlv;
	}

	public void run() {
		CardReaderController.listener.onReturnEmvCardBalance(isSuccess, tlv);
	}
}
