/*
 * The single-argument form of the card-number report: only the number string goes to
 * CardReaderController's static listener, read at run time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnEmvCardNumber.
 */
final class EmvCardNumberTask implements Runnable {
	private final String cardNumber;

	EmvCardNumberTask(CardReaderController controller, String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void run() {
		CardReaderController.listener.onReturnEmvCardNumber(cardNumber);
	}
}
