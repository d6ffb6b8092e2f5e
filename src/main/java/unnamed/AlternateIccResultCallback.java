/*
 * A Runnable that carries a success flag and a data string to onReturnAlternateIccResult on
 * PaymentDeviceController's static listener.
 */
package unnamed;

final class AlternateIccResultCallback implements Runnable {
	private final boolean success;
	private final String data;

	AlternateIccResultCallback(PaymentDeviceController controller, boolean success, String data) {
		this.success = success;
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnAlternateIccResult(success, data);
	}
}
