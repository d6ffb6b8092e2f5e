/*
 * Passes a configuration outcome and its data to the static PaymentDeviceController listener when
 * run.
 */
package unnamed;

final class ConfigResultCallback implements Runnable {
	private final boolean success;
	private final String data;

	ConfigResultCallback(PaymentDeviceController controller, boolean success, String data) {
		this.success = success;
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnConfigResult(success, data);
	}
}
