/*
 * Hands the TLV string for ID verification, unchanged, to the listener current at run time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestVerifyID.
 */
final class RequestVerifyIdTask implements Runnable {
	private final String tlv;

	RequestVerifyIdTask(CardReaderController controller, String tlv) {
		this.tlv = tlv;
	}

	public void run() {
		CardReaderController.listener.onRequestVerifyID(tlv);
	}
}
