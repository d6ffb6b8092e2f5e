/*
 * Tells the static PaymentDeviceController.listener that the reader was unplugged, read at run
 * time.
 */
package unnamed;

final class DeviceUnpluggedCallback implements Runnable {
	DeviceUnpluggedCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onDeviceUnplugged();
	}
}
