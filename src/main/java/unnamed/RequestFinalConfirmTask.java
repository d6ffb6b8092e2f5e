/*
 * Carries no data; it asks the listener current at run time for the final confirmation.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestFinalConfirm.
 */
final class RequestFinalConfirmTask implements Runnable {
	RequestFinalConfirmTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onRequestFinalConfirm();
	}
}
