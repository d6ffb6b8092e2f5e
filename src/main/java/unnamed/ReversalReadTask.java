/*
 * Queues a request for the reversal data to be sent later.
 */
package unnamed;

/**
 * Asks for the reversal data (command 24).
 */
final class ReversalReadTask implements Runnable {
	private final PaymentDeviceController controller;

	ReversalReadTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		// A null payload sends the command byte with no data.
		controller.sendToDevice((byte) 24, null);
	}
}
