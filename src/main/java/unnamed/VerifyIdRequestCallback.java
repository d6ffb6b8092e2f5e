/*
 * When run, asks PaymentDeviceController's static listener for an ID check through
 * onRequestVerifyId.
 */
package unnamed;

final class VerifyIdRequestCallback implements Runnable {
	VerifyIdRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestVerifyId();
	}
}
