/*
 * Delivers receipt text to onReturnReceiptData of the listener current at run time.
 */
package unnamed;

final class ReceiptDataCallback implements Runnable {
	private final String data;

	ReceiptDataCallback(PaymentDeviceController controller, String data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnReceiptData(data);
	}
}
