/*
 * Delivers a PowerStatus, a string and its length to onReturnProgress of
 * PaymentDeviceController.listener, read when run executes.
 */
package unnamed;

final class ProgressCallback implements Runnable {
	private final PowerStatus status;
	private final String data;
	private final int length;

	ProgressCallback(PaymentDeviceController controller, PowerStatus status, String data, int length) {
		this.status = status;
		this.data = data;
		this.length = length;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnProgress(status, data, length);
	}
}
