/*
 * Passes a command's success flag and data to the static PaymentDeviceController listener when
 * run.
 */
package unnamed;

final class CommandResultCallback implements Runnable {
	private final boolean success;
	private final String data;

	CommandResultCallback(PaymentDeviceController controller, boolean success, String data) {
		this.success = success;
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnCommandResult(success, data);
	}
}
