/*
 * Wraps the no-choice answer as a Runnable so it can be posted to the controller's handler and run
 * there.
 */
package unnamed;

/**
 * Answers the application list with no choice (command 6, no payload).
 */
final class CancelSelectApplicationTask implements Runnable {
	private final PaymentDeviceController controller;

	CancelSelectApplicationTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 6, null);
	}
}
