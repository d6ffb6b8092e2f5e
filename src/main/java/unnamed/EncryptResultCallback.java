/*
 * Hands the encryption outcome and its data string to the static PaymentDeviceController.listener,
 * read at run time.
 */
package unnamed;

final class EncryptResultCallback implements Runnable {
	private final boolean success;
	private final String data;

	EncryptResultCallback(PaymentDeviceController controller, boolean success, String data) {
		this.success = success;
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnEncryptResult(success, data);
	}
}
