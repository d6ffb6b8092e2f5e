/*
 * A Runnable that forwards an abort to PaymentDeviceController's shared static listener.
 */
package unnamed;

final class AbortCallback implements Runnable {
	AbortCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onAbort();
	}
}
