/*
 * Tells the static PaymentDeviceController.listener that the device was reset, read at run time.
 */
package unnamed;

final class DeviceResetCallback implements Runnable {
	DeviceResetCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onDeviceReset();
	}
}
