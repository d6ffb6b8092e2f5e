/*
 * Carries a success flag to PaymentDeviceController's static listener through
 * onReturnSettingResult when run; it does not store the controller.
 */
package unnamed;

final class SettingResultCallback implements Runnable {
	private final boolean success;

	SettingResultCallback(PaymentDeviceController controller, boolean success) {
		this.success = success;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnSettingResult(success);
	}
}
