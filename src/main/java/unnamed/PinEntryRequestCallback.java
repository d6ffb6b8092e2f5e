/*
 * Carries no data; running it calls onRequestPinEntry on the static listener.
 */
package unnamed;

final class PinEntryRequestCallback implements Runnable {
	PinEntryRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestPinEntry();
	}
}
