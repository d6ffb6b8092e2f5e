/*
 * When run, sends command 68 through sendToDevice with one byte: 1 when the ID was verified, 0
 * otherwise.
 */
package unnamed;

/**
 * Sends the ID check result (command 68).
 */
final class VerifyIdResultTask implements Runnable {
	private final PaymentDeviceController controller;
	private final boolean verified;

	VerifyIdResultTask(PaymentDeviceController controller, boolean verified) {
		this.controller = controller;
		this.verified = verified;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 68, new byte[] { (byte) (verified ? 1 : 0) });
	}
}
