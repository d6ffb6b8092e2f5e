/*
 * When run, asks PaymentDeviceController's static listener for the terminal time through
 * onRequestTerminalTime.
 */
package unnamed;

final class TerminalTimeRequestCallback implements Runnable {
	TerminalTimeRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestTerminalTime();
	}
}
