/*
 * Passes a TagStatus and its text to onReturnPromptText of the listener current at run time.
 */
package unnamed;

final class PromptTextCallback implements Runnable {
	private final TagStatus status;
	private final String text;

	PromptTextCallback(PaymentDeviceController controller, TagStatus status, String text) {
		this.status = status;
		this.text = text;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnPromptText(status, text);
	}
}
