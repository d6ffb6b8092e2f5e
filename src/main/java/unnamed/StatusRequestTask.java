/*
 * Runnable that, when run, sends command 42 with a null payload through
 * PaymentDeviceController.sendToDevice; it holds only the controller.
 */
package unnamed;

/**
 * Asks for the reader's keys' serial numbers (command 42).
 */
final class StatusRequestTask implements Runnable {
	private final PaymentDeviceController controller;

	StatusRequestTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 42, null);
	}
}
