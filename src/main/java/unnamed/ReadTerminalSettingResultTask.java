/*
 * Pairs a TagStatus with the setting's value string and delivers both together, so the listener
 * sees the status and the value read at the same moment.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnReadTerminalSettingResult.
 */
final class ReadTerminalSettingResultTask implements Runnable {
	private final TagStatus status;
	private final String value;

	ReadTerminalSettingResultTask(CardReaderController controller, TagStatus status, String value) {
		this.status = status;
		this.value = value;
	}

	public void run() {
		CardReaderController.listener.onReturnReadTerminalSettingResult(status, value);
	}
}
