/*
 * Runnable that asks the reader for its device info by sending command 8, with no payload, through
 * the controller it was given.
 */
package unnamed;

/**
 * Asks for the device info (command 8).
 */
final class DeviceInfoTask implements Runnable {
	private final PaymentDeviceController controller;

	DeviceInfoTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 8, null);
	}
}
