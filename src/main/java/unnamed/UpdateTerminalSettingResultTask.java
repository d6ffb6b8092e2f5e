/*
 * Holds one TagStatus, SUCCESS or an error reason, and passes it when run to
 * CardReaderController's static listener; it does not keep the controller.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnUpdateTerminalSettingResult.
 */
final class UpdateTerminalSettingResultTask implements Runnable {
	private final TagStatus status;

	UpdateTerminalSettingResultTask(CardReaderController controller, TagStatus status) {
		this.status = status;
	}

	public void run() {
		CardReaderController.listener.onReturnUpdateTerminalSettingResult(status);
	}
}
