/*
 * Tells the static PaymentDeviceController listener that the operation was cancelled.
 */
package unnamed;

final class CancelledCallback implements Runnable {
	CancelledCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onCancelled();
	}
}
