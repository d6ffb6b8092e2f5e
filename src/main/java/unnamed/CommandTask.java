/*
 * Turns a hex command string into bytes and runs a RawDataTask with them at once, on the current
 * thread rather than posting it.
 */
package unnamed;

/**
 * Sends a command given as hex: the first byte is the command, the rest the payload.
 */
final class CommandTask implements Runnable {
	private final PaymentDeviceController controller;
	private final String command;

	CommandTask(PaymentDeviceController controller, String command) {
		this.controller = controller;
		this.command = command;
	}

	@Override
	public void run() {
		new RawDataTask(controller, HexUtils.hexToBytes(command)).run();
	}
}
