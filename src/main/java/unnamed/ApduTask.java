/*
 * Reads the static apduCommands array at apduIndex when it runs, not when it is built, so the APDU
 * sent is whichever one the index points to at that moment.
 */
package unnamed;

/**
 * Sends the next APDU of the batch (command 118, part 33).
 */
final class ApduTask implements Runnable {
	private final PaymentDeviceController controller;

	ApduTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 118, ApduTask.payload((byte) 33,
				PaymentDeviceController.apduCommands[PaymentDeviceController.apduIndex]));
	}

	/**
	 * The part byte, then the APDU's bytes.
	 */
	static byte[] payload(byte part, String apdu) {
		byte[] bytes = HexUtils.hexToBytes(apdu);
		// The payload is one byte longer than the APDU, with the part byte first; for example, a
		// two-byte APDU gives a three-byte payload.
		byte[] payload = new byte[bytes.length + 1];
		payload[0] = part;
		System.arraycopy(bytes, 0, payload, 1, bytes.length);
		return payload;
	}
}
