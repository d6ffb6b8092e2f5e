/*
 * Carries no data; running it just fires onNoDeviceDetected on the static listener.
 */
package unnamed;

final class NoDeviceCallback implements Runnable {
	NoDeviceCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onNoDeviceDetected();
	}
}
