/*
 * Hands the chip-command outcome and data to the static PaymentDeviceController.listener, read at
 * run time.
 */
package unnamed;

final class IccResultCallback implements Runnable {
	private final boolean success;
	private final String data;

	IccResultCallback(PaymentDeviceController controller, boolean success, String data) {
		this.success = success;
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnIccResult(success, data);
	}
}
