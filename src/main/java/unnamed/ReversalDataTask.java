/*
 * Delivers the reversal TLV string, unchanged, to the listener CardReaderController holds at run
 * time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnReversalData.
 */
final class ReversalDataTask implements Runnable {
	private final String tlv;

	ReversalDataTask(CardReaderController controller, String tlv) {
		this.tlv = tlv;
	}

	public void run() {
		CardReaderController.listener.onReturnReversalData(tlv);
	}
}
