/*
 * Captures the read status and card number when built; the static listener is read only in run(),
 * so the one set at execution time receives them.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnMagStripeCardNumber.
 */
final class MagStripeCardNumberTask implements Runnable {
	private final ReadStatus checkCardResult;
	private final String cardNumber;

	MagStripeCardNumberTask(CardReaderController controller, ReadStatus checkCardResult, String cardNumber) {
		this.checkCardResult = checkCardResult;
		this.cardNumber = cardNumber;
	}

	public void run() {
		CardReaderController.listener.onReturnMagStripeCardNumber(checkCardResult, cardNumber);
	}
}
