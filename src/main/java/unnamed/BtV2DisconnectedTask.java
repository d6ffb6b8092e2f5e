/*
 * Tells the listener about a Bluetooth disconnect, reading the static listener only when the task
 * runs.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onBTv2Disconnected.
 */
final class BtV2DisconnectedTask implements Runnable {
	BtV2DisconnectedTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onBTv2Disconnected();
	}
}
