/*
 * A Runnable that delivers the reader's batch data string to PaymentDeviceController's static
 * listener.
 */
package unnamed;

final class BatchDataCallback implements Runnable {
	private final String data;

	BatchDataCallback(PaymentDeviceController controller, String data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnBatchData(data);
	}
}
