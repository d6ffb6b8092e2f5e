/*
 * Gives the same notice as WaitingForCardCallback, but to CardReaderController's static listener;
 * the mode is fixed at construction and the controller is not kept.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onWaitingForCard.
 */
final class WaitingForCardTask implements Runnable {
	private final CheckCardMode checkCardMode;

	WaitingForCardTask(CardReaderController controller, CheckCardMode checkCardMode) {
		this.checkCardMode = checkCardMode;
	}

	public void run() {
		CardReaderController.listener.onWaitingForCard(checkCardMode);
	}
}
