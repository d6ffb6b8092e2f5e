/*
 * Wraps the cancel command as a Runnable so it can be posted; it passes null as the payload.
 */
package unnamed;

/**
 * Cancels the running transaction (command 16).
 */
final class CancelTask implements Runnable {
	private final PaymentDeviceController controller;

	CancelTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 16, null);
	}
}
