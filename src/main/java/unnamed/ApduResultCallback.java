/*
 * A Runnable that carries a success flag, a data string and a length together to
 * onReturnApduResult on PaymentDeviceController's static listener.
 */
package unnamed;

final class ApduResultCallback implements Runnable {
	private final boolean success;
	private final String data;
	private final int length;

	ApduResultCallback(PaymentDeviceController controller, boolean success, String data, int length) {
		this.success = success;
		this.data = data;
		this.length = length;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnApduResult(success, data, length);
	}
}
