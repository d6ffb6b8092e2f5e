/*
 * Sends the bare command byte with a null payload, so the request carries no data.
 */
package unnamed;

/**
 * Asks for the CAPK records the reader holds (command 96).
 */
final class KeyInfoTask implements Runnable {
	private final PaymentDeviceController controller;

	KeyInfoTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 96, null);
	}
}
