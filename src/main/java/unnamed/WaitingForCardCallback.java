/*
 * When run, reports the card mode being waited for to PaymentDeviceController's static listener
 * through onWaitingForCard.
 */
package unnamed;

final class WaitingForCardCallback implements Runnable {
	private final CheckCardMode mode;

	WaitingForCardCallback(PaymentDeviceController controller, CheckCardMode mode) {
		this.mode = mode;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onWaitingForCard(mode);
	}
}
