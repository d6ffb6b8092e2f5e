/*
 * Hands the TLV string for advice processing, unchanged, to the listener current at run time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestAdviceProcess.
 */
final class RequestAdviceProcessTask implements Runnable {
	private final String tlv;

	RequestAdviceProcessTask(CardReaderController controller, String tlv) {
		this.tlv = tlv;
	}

	public void run() {
		CardReaderController.listener.onRequestAdviceProcess(tlv);
	}
}
