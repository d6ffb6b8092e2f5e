/*
 * Sends command 0x86 with a two-byte payload: the EmvOption's ordinal, then the ordinal of
 * CheckCardMode.INSERT. Reordering either enum changes the bytes sent.
 */
package unnamed;

/**
 * Starts an EMV transaction with only its option (command 0x86).
 */
final class StartEmvOptionTask implements Runnable {
	private final PaymentDeviceController controller;
	private final EmvOption option;

	StartEmvOptionTask(PaymentDeviceController controller, EmvOption option) {
		this.controller = controller;
		this.option = option;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) -122, new byte[] { (byte) option.ordinal(), (byte) CheckCardMode.INSERT.ordinal() });
	}
}
