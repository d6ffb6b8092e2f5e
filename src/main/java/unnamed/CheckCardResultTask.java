/*
 * Carries a card-read status and its decoded fields to the listener. The listener is read from
 * CardReaderController's static field when the task runs.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnCheckCardResult.
 */
final class CheckCardResultTask implements Runnable {
	private final ReadStatus checkCardResult;
	private final Hashtable<String, Object> decodeData;

	CheckCardResultTask(CardReaderController controller, ReadStatus checkCardResult, Hashtable<String, Object> decodeData) {
		this.checkCardResult = checkCardResult;
		this.decodeData = decodeData;
	}

	public void run() {
		CardReaderController.listener.onReturnCheckCardResult(checkCardResult, decodeData);
	}
}
