/*
 * Each run advances the shared static CardReaderController.blockIndex and then asks the handler's
 * callback to send the block at that index.
 */
package unnamed;

/**
 * Started by ResponseHandler after each part of an encryptData reply that is not the last: moves
 * on to the next block and sends it.
 */
final class EncryptDataTask implements Runnable {
	private final ResponseHandler handler;

	EncryptDataTask(ResponseHandler handler) {
		this.handler = handler;
	}

	public void run() {
		// The increment comes first, so sendNextDataBlock() already sees the index of the next
		// block.
		CardReaderController.blockIndex++;
		handler.callback.sendNextDataBlock();
	}
}
