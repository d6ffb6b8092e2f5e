/*
 * Tells the static PaymentDeviceController.listener that the reader was plugged in, read at run
 * time.
 */
package unnamed;

final class DevicePluggedCallback implements Runnable {
	DevicePluggedCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onDevicePlugged();
	}
}
