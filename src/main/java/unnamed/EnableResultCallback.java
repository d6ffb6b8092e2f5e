/*
 * Hands the enable outcome to the static PaymentDeviceController.listener, read at run time.
 */
package unnamed;

final class EnableResultCallback implements Runnable {
	private final boolean success;

	EnableResultCallback(PaymentDeviceController controller, boolean success) {
		this.success = success;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnEnableResult(success);
	}
}
