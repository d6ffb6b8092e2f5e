/*
 * Captures the entry result and phone number when built; CardReaderController's static listener is
 * read only in run(), so the one set at execution time gets them.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnPhoneNumber.
 */
final class PhoneNumberTask implements Runnable {
	private final PhoneEntryResult phoneEntryResult;
	private final String phoneNumber;

	PhoneNumberTask(CardReaderController controller, PhoneEntryResult phoneEntryResult, String phoneNumber) {
		this.phoneEntryResult = phoneEntryResult;
		this.phoneNumber = phoneNumber;
	}

	public void run() {
		CardReaderController.listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
	}
}
