/*
 * Delivers the stored string to onReturnPinData, reading the static listener only when run.
 */
package unnamed;

final class PinDataCallback implements Runnable {
	private final String data;

	PinDataCallback(PaymentDeviceController controller, String data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnPinData(data);
	}
}
