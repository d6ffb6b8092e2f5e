/*
 * Wraps a payload-free send to the device in a Runnable, so it can be posted and run later.
 */
package unnamed;

/**
 * Asks for the batch data (command 20).
 */
final class BatchReadTask implements Runnable {
	private final PaymentDeviceController controller;

	BatchReadTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 20, null);
	}
}
