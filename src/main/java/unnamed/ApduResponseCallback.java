/*
 * A Runnable that delivers one APDU response string to PaymentDeviceController's static listener.
 */
package unnamed;

final class ApduResponseCallback implements Runnable {
	private final String response;

	ApduResponseCallback(PaymentDeviceController controller, String response) {
		this.response = response;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnApduResponse(response);
	}
}
