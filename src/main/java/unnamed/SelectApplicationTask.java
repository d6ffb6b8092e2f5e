/*
 * Sends the chosen list index as the one payload byte of the selection command.
 */
package unnamed;

/**
 * Sends the application chosen from the list (command 6).
 */
final class SelectApplicationTask implements Runnable {
	private final PaymentDeviceController controller;
	private final int index;

	SelectApplicationTask(PaymentDeviceController controller, int index) {
		this.controller = controller;
		this.index = index;
	}

	@Override
	public void run() {
		// The cast keeps only the low eight bits: index 3 sends 3, while 256 would send 0.
		controller.sendToDevice((byte) 6, new byte[] { (byte) index });
	}
}
