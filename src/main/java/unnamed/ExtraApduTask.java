/*
 * Runnable that walks the shared static extraApduCommands array, one entry per run.
 */
package unnamed;

/**
 * Sends the next extra APDU of the batch (command 118, part 27) and moves on to the one after.
 */
final class ExtraApduTask implements Runnable {
	private final PaymentDeviceController controller;

	ExtraApduTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		// The index is read and then advanced, so each run sends the next entry; a run past the
		// last entry throws ArrayIndexOutOfBoundsException.
		String apdu = PaymentDeviceController.extraApduCommands[PaymentDeviceController.extraApduIndex++];
		controller.sendToDevice((byte) 118, ApduTask.payload((byte) 27, apdu));
	}
}
