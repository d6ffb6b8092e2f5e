/*
 * Runnable that carries a yes-or-no answer to the reader.
 */
package unnamed;

/**
 * Sends the final confirmation (command 36).
 */
final class FinalConfirmTask implements Runnable {
	private final PaymentDeviceController controller;
	private final boolean confirmed;

	FinalConfirmTask(PaymentDeviceController controller, boolean confirmed) {
		this.controller = controller;
		this.confirmed = confirmed;
	}

	@Override
	public void run() {
		// The payload is a single byte: 1 when confirmed, 0 otherwise.
		controller.sendToDevice((byte) 36, new byte[] { (byte) (confirmed ? 1 : 0) });
	}
}
