/*
 * Builds and sends one block of CardReaderController.dataToEncrypt, numbering it from the shared
 * blockIndex.
 */
package unnamed;

/**
 * Sends one block of encryptData as command 0x42: the number of blocks, this block's 1-based
 * number, then the block's bytes. The reader answers each block with a part of its 0x43 reply.
 */
final class DataBlockSender implements Runnable {
	private final CardReaderController controller;
	private final int bytesPerBlock;
	private final byte[] block;
	private final int length;

	DataBlockSender(CardReaderController controller, int bytesPerBlock, byte[] block, int length) {
		this.controller = controller;
		this.bytesPerBlock = bytesPerBlock;
		this.block = block;
		this.length = length;
	}

	public void run() {
		byte[] payload = new byte[length + 2];
		// The block count is the ceiling of the data length over the block size: 500 bytes in
		// 240-byte blocks gives (500+239)/240 = 3. A count over 255 keeps only its low byte.
		payload[0] = (byte) ((CardReaderController.dataToEncrypt.length + bytesPerBlock - 1) / bytesPerBlock);
		payload[1] = (byte) (CardReaderController.blockIndex + 1);
		System.arraycopy(block, 0, payload, 2, length);
		// A refused send is reported as DEVICE_BUSY with an empty message and not tried again.
		if (!controller.sendCommand(new DeviceMessage((byte) 0x42, payload))) {
			controller.onError(CommandError.DEVICE_BUSY, "");
		}
	}
}
