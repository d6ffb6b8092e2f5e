/*
 * Builds the wait-for-card frame from the stored mode and timeout only.
 */
package unnamed;

/**
 * Waits for a card (command 122): the mode, then the timeout in seconds as two bytes.
 */
final class CheckCardTask implements Runnable {
	private final PaymentDeviceController controller;
	private final DelegateCardMode mode;
	private final int timeout;

	CheckCardTask(PaymentDeviceController controller, DelegateCardMode mode, String timeoutText, String orderId,
			String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int timeout) {
		this.controller = controller;
		this.mode = mode;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		// The mode's ordinal is sent, so DelegateCardMode's constant order is part of the frame.
		// The timeout goes big-endian: 300 becomes 0x01, 0x2C; bits above 16 are lost.
		controller.sendToDevice((byte) 122, new byte[] { (byte) mode.ordinal(), (byte) (timeout >> 8), (byte) timeout });
	}
}
