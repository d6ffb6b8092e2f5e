/*
 * When run, passes the success flag, data string and integer value unchanged to
 * PaymentDeviceController's static listener through onReturnUpdateResult.
 */
package unnamed;

final class UpdateResultCallback implements Runnable {
	private final boolean success;
	private final String data;
	private final int value;

	UpdateResultCallback(PaymentDeviceController controller, boolean success, String data, int value) {
		this.success = success;
		this.data = data;
		this.value = value;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnUpdateResult(success, data, value);
	}
}
