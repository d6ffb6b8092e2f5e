/*
 * Passes the clear-display request to the static PaymentDeviceController listener when run.
 */
package unnamed;

final class ClearDisplayCallback implements Runnable {
	ClearDisplayCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestClearDisplay();
	}
}
