/*
 * Tells the listener current at run time where the PIN is to be entered, passing the
 * PinEntrySource unchanged.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestPinEntry.
 */
final class RequestPinEntryTask implements Runnable {
	private final PinEntrySource pinEntrySource;

	RequestPinEntryTask(CardReaderController controller, PinEntrySource pinEntrySource) {
		this.pinEntrySource = pinEntrySource;
	}

	public void run() {
		CardReaderController.listener.onRequestPinEntry(pinEntrySource);
	}
}
