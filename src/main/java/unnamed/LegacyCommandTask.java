/*
 * The byte sent is the constant's ordinal, so reordering LegacyCommand's constants changes which
 * byte each one sends.
 */
package unnamed;

/**
 * Sends a command of the older firmware.
 */
final class LegacyCommandTask implements Runnable {
	private final PaymentDeviceController controller;
	private final LegacyCommand command;

	LegacyCommandTask(PaymentDeviceController controller, LegacyCommand command) {
		this.controller = controller;
		this.command = command;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) command.ordinal(), null);
	}
}
