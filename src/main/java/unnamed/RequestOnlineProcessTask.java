/*
 * Hands the TLV string for online processing, unchanged, to the listener current at run time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestOnlineProcess.
 */
final class RequestOnlineProcessTask implements Runnable {
	private final String tlv;

	RequestOnlineProcessTask(CardReaderController controller, String tlv) {
		this.tlv = tlv;
	}

	public void run() {
		CardReaderController.listener.onRequestOnlineProcess(tlv);
	}
}
