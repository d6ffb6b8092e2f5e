/*
 * Delivers the reversal data string to onReturnReversalData of PaymentDeviceController.listener
 * when run.
 */
package unnamed;

final class ReversalDataCallback implements Runnable {
	private final String data;

	ReversalDataCallback(PaymentDeviceController controller, String data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnReversalData(data);
	}
}
