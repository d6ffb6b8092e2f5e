/*
 * A Runnable that asks PaymentDeviceController's static listener to set an amount.
 */
package unnamed;

final class AmountRequestCallback implements Runnable {
	AmountRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestSetAmount();
	}
}
