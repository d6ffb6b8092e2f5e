/*
 * Keeps the TLV string captured at construction and passes it to CardReaderController's static
 * listener when run.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnBatchData.
 */
final class BatchDataTask implements Runnable {
	private final String tlv;

	BatchDataTask(CardReaderController controller, String tlv) {
		this.tlv = tlv;
	}

	public void run() {
		CardReaderController.listener.onReturnBatchData(tlv);
	}
}
