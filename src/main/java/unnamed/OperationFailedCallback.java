/*
 * Carries no data; running it calls onOperationFailed on the static listener.
 */
package unnamed;

final class OperationFailedCallback implements Runnable {
	OperationFailedCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onOperationFailed();
	}
}
