/*
 * Passes one TagStatus to onReturnPrompt of the listener current at run time.
 */
package unnamed;

final class PromptCallback implements Runnable {
	private final TagStatus status;

	PromptCallback(PaymentDeviceController controller, TagStatus status) {
		this.status = status;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnPrompt(status);
	}
}
