/*
 * Asks PaymentDeviceController.listener to print when run, passing no data.
 */
package unnamed;

final class PrintRequestCallback implements Runnable {
	PrintRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestPrint();
	}
}
