/*
 * When run, passes one APDU string to CardReaderController's static listener through
 * onReturnViposExchangeApduResult; it does not keep the controller argument.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnViposExchangeApduResult.
 */
final class ViposExchangeApduResultTask implements Runnable {
	private final String apdu;

	ViposExchangeApduResultTask(CardReaderController controller, String apdu) {
		this.apdu = apdu;
	}

	public void run() {
		CardReaderController.listener.onReturnViposExchangeApduResult(apdu);
	}
}
