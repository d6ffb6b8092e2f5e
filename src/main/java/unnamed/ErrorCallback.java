/*
 * Hands the CommandError and its message to the static PaymentDeviceController.listener, read at
 * run time.
 */
package unnamed;

final class ErrorCallback implements Runnable {
	private final CommandError error;
	private final String message;

	ErrorCallback(PaymentDeviceController controller, CommandError error, String message) {
		this.error = error;
		this.message = message;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onError(error, message);
	}
}
