/*
 * A Runnable that delivers the reader's advice data string to PaymentDeviceController's static
 * listener.
 */
package unnamed;

final class AdviceDataCallback implements Runnable {
	private final String data;

	AdviceDataCallback(PaymentDeviceController controller, String data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnAdviceData(data);
	}
}
