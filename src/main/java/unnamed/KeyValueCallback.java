/*
 * Delivers one string to onReturnKeyValue, reading the static listener only when run.
 */
package unnamed;

final class KeyValueCallback implements Runnable {
	private final String data;

	KeyValueCallback(PaymentDeviceController controller, String data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnKeyValue(data);
	}
}
