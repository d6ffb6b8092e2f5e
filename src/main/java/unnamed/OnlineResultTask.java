/*
 * Keeps the hex string as given and decodes it with HexUtils.hexToBytes only when run, just before
 * sendToDevice.
 */
package unnamed;

/**
 * Sends the host's response TLV (command 18); none is an empty payload.
 */
final class OnlineResultTask implements Runnable {
	private final PaymentDeviceController controller;
	private final String result;

	OnlineResultTask(PaymentDeviceController controller, String result) {
		this.controller = controller;
		this.result = result;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 18, result == null ? null : HexUtils.hexToBytes(result));
	}
}
