/*
 * Sends the prepared time bytes as command 0x80 through sendToDevice when run; it keeps only the
 * byte array, not the terminalTime string.
 */
package unnamed;

/**
 * Sends the terminal time, YYMMDDhhmmss as six bytes (command 0x80).
 */
final class TerminalTimeTask implements Runnable {
	private final PaymentDeviceController controller;
	private final byte[] timeBytes;

	TerminalTimeTask(PaymentDeviceController controller, String terminalTime, byte[] timeBytes) {
		this.controller = controller;
		this.timeBytes = timeBytes;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) -128, timeBytes);
	}
}
