/*
 * Carries one serial number to PaymentDeviceController's static listener through
 * onReturnSerialNumber when run; it does not store the controller.
 */
package unnamed;

final class SerialNumberCallback implements Runnable {
	private final String serialNumber;

	SerialNumberCallback(PaymentDeviceController controller, String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnSerialNumber(serialNumber);
	}
}
