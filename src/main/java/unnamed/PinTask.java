/*
 * Encodes the PIN with the platform's default charset via getBytes when run; a null pin throws
 * NullPointerException at that point.
 */
package unnamed;

/**
 * Sends the PIN entered on the phone (command 64).
 */
final class PinTask implements Runnable {
	private final PaymentDeviceController controller;
	private final String pin;

	PinTask(PaymentDeviceController controller, String pin) {
		this.controller = controller;
		this.pin = pin;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 64, pin.getBytes());
	}
}
