/*
 * Hands a DisplayMessage to the static PaymentDeviceController.listener, read at run time rather
 * than when built.
 */
package unnamed;

final class DisplayMessageCallback implements Runnable {
	private final DisplayMessage message;

	DisplayMessageCallback(PaymentDeviceController controller, DisplayMessage message) {
		this.message = message;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestDisplayMessage(message);
	}
}
