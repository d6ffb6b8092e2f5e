/*
 * Asks the listener current at run time for a referral decision, with no data.
 */
package unnamed;

final class ReferralRequestCallback implements Runnable {
	ReferralRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestReferral();
	}
}
