/*
 * Sends the next chunk of PaymentDeviceController.dataPayload. chunkPayload is shared with
 * CommandChunkTask, so both use the same static chunkIndex.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Sends one 240-byte chunk of the data to encrypt (command 66: chunk count, chunk number, data)
 * and moves on to the next chunk; the reader's answer to it starts the next one (RetryTask).
 */
final class DataChunkTask implements Runnable {
	private final PaymentDeviceController controller;
	private final byte[] chunk;
	private final int length;

	DataChunkTask(PaymentDeviceController controller, Hashtable settings, byte[] chunk, int length) {
		this.controller = controller;
		this.chunk = chunk;
		this.length = length;
	}

	@Override
	public void run() {
		controller.sendToDevice((byte) 66, chunkPayload(PaymentDeviceController.dataPayload.length, chunk, length));
	}

	/**
	 * Count and number of the current chunk, then its bytes; advances chunkIndex.
	 */
	static byte[] chunkPayload(int total, byte[] chunk, int length) {
		byte[] payload = new byte[length + 2];
		// Ceiling of total over 240: 500 bytes gives (500+239)/240 = 3 chunks.
		payload[0] = (byte) ((total + 239) / 240);
		// Pre-increment: with chunkIndex at 0 the first chunk goes out as 1, and the counter stays
		// advanced for the next call.
		payload[1] = (byte) ++PaymentDeviceController.chunkIndex;
		System.arraycopy(chunk, 0, payload, 2, length);
		return payload;
	}
}
