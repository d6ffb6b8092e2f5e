/*
 * Carries no data: run only calls the static listener, and the controller argument is not kept.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onWaitingReprintOrPrintNext.
 */
final class WaitingReprintOrPrintNextTask implements Runnable {
	WaitingReprintOrPrintNextTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onWaitingReprintOrPrintNext();
	}
}
