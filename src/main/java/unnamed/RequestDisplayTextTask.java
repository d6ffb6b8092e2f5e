/*
 * Passes one DisplayMessage to the listener current at run time, which picks what text to show.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestDisplayText.
 */
final class RequestDisplayTextTask implements Runnable {
	private final DisplayMessage displayText;

	RequestDisplayTextTask(CardReaderController controller, DisplayMessage displayText) {
		this.displayText = displayText;
	}

	public void run() {
		CardReaderController.listener.onRequestDisplayText(displayText);
	}
}
