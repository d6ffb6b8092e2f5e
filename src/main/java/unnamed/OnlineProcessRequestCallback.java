/*
 * Carries no data; running it signals onRequestOnlineProcess to the static listener.
 */
package unnamed;

final class OnlineProcessRequestCallback implements Runnable {
	OnlineProcessRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestOnlineProcess();
	}
}
