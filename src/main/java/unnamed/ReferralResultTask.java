/*
 * Turns the approval flag into the single payload byte of the referral command.
 */
package unnamed;

/**
 * Sends the referral result (command 28).
 */
final class ReferralResultTask implements Runnable {
	private final PaymentDeviceController controller;
	private final boolean approved;

	ReferralResultTask(PaymentDeviceController controller, boolean approved) {
		this.controller = controller;
		this.approved = approved;
	}

	@Override
	public void run() {
		// The payload is 1 for approved and 0 for declined.
		controller.sendToDevice((byte) 28, new byte[] { (byte) (approved ? 1 : 0) });
	}
}
