/*
 * Hands the text to show to the static PaymentDeviceController.listener, read at run time.
 */
package unnamed;

final class DisplayTextCallback implements Runnable {
	private final String text;

	DisplayTextCallback(PaymentDeviceController controller, String text) {
		this.text = text;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestDisplayText(text);
	}
}
