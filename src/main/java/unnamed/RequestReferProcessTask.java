/*
 * Passes the card's PAN string, unchanged, to the listener's refer-process request when run.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestReferProcess.
 */
final class RequestReferProcessTask implements Runnable {
	private final String pan;

	RequestReferProcessTask(CardReaderController controller, String pan) {
		this.pan = pan;
	}

	public void run() {
		CardReaderController.listener.onRequestReferProcess(pan);
	}
}
