/*
 * Delivers the stored TLV string to onRequestOnline of the listener present at run time.
 */
package unnamed;

final class OnlineRequestCallback implements Runnable {
	private final String tlv;

	OnlineRequestCallback(PaymentDeviceController controller, String tlv) {
		this.tlv = tlv;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestOnline(tlv);
	}
}
