/*
 * When run, passes the stored log string to PaymentDeviceController's static listener through
 * onReturnTransactionLog.
 */
package unnamed;

final class TransactionLogCallback implements Runnable {
	private final String data;

	TransactionLogCallback(PaymentDeviceController controller, String data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnTransactionLog(data);
	}
}
