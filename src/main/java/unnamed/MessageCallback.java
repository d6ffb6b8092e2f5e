/*
 * Hands the stored message to onReturnMessage of the static listener in place when the task runs.
 */
package unnamed;

final class MessageCallback implements Runnable {
	private final String message;

	MessageCallback(PaymentDeviceController controller, String message) {
		this.message = message;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnMessage(message);
	}
}
