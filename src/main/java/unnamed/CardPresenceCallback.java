/*
 * Passes the card-presence flag to the static PaymentDeviceController listener when run.
 */
package unnamed;

final class CardPresenceCallback implements Runnable {
	private final boolean present;

	CardPresenceCallback(PaymentDeviceController controller, boolean present) {
		this.present = present;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnCardPresence(present);
	}
}
