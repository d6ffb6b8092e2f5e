/*
 * Holds a flag, two strings and an int, passing them in that order to onReturnKeyInjectionResult
 * on the listener set when run() executes.
 */
package unnamed;

final class KeyInjectionResultCallback implements Runnable {
	private final boolean success;
	private final String first;
	private final String second;
	private final int value;

	KeyInjectionResultCallback(PaymentDeviceController controller, boolean success, String first, String second, int value) {
		this.success = success;
		this.first = first;
		this.second = second;
		this.value = value;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnKeyInjectionResult(success, first, second, value);
	}
}
