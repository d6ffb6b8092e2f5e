/*
 * Sends the next chunk of PaymentDeviceController.commandPayload. It shares chunkPayload, and so
 * the shared chunkIndex, with DataChunkTask.
 */
package unnamed;

/**
 * Sends one 240-byte chunk of a long command (command 104) and moves on to the next chunk; the
 * reader's acknowledgement of it starts the next one.
 */
final class CommandChunkTask implements Runnable {
	private final PaymentDeviceController controller;
	private final byte[] chunk;
	private final int length;

	CommandChunkTask(PaymentDeviceController controller, byte[] chunk, int length) {
		this.controller = controller;
		this.chunk = chunk;
		this.length = length;
	}

	@Override
	public void run() {
		// The chunk count comes from the whole command payload, not from this chunk's length.
		controller.sendToDevice((byte) 104,
				DataChunkTask.chunkPayload(PaymentDeviceController.commandPayload.length, chunk, length));
	}
}
