/*
 * Passes a ResultCode and its message to onReturnResult of the listener current at run time.
 */
package unnamed;

final class ResultCallback implements Runnable {
	private final ResultCode code;
	private final String message;

	ResultCallback(PaymentDeviceController controller, ResultCode code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnResult(code, message);
	}
}
