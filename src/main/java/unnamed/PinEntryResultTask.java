/*
 * Captures the entry result and data table when built; the static listener is looked up only in
 * run(), when the post executes.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnPinEntryResult.
 */
final class PinEntryResultTask implements Runnable {
	private final PinEntryResult pinEntryResult;
	private final Hashtable<String, String> data;

	PinEntryResultTask(CardReaderController controller, PinEntryResult pinEntryResult, Hashtable<String, String> data) {
		this.pinEntryResult = pinEntryResult;
		this.data = data;
	}

	public void run() {
		CardReaderController.listener.onReturnPinEntryResult(pinEntryResult, data);
	}
}
