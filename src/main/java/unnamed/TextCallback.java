/*
 * When run, passes the stored text to PaymentDeviceController's static listener through
 * onReturnText.
 */
package unnamed;

final class TextCallback implements Runnable {
	private final String text;

	TextCallback(PaymentDeviceController controller, String text) {
		this.text = text;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnText(text);
	}
}
