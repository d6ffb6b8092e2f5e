/*
 * Wraps the cancel-wait command as a Runnable so it can be posted; it passes null as the payload.
 */
package unnamed;

/**
 * Stops waiting for a card (command 126).
 */
final class CancelCheckCardTask implements Runnable {
	private final PaymentDeviceController controller;

	CancelCheckCardTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 126, null);
	}
}
