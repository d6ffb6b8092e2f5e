/*
 * A Runnable that tells PaymentDeviceController's static listener that advice is requested.
 */
package unnamed;

final class AdviceRequestCallback implements Runnable {
	AdviceRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestAdvice();
	}
}
