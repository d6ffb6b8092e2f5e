/*
 * Tells the listener the device was reset, reading the static listener only when the task runs.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onDeviceReset.
 */
final class ControllerResetTask implements Runnable {
	ControllerResetTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onDeviceReset();
	}
}
