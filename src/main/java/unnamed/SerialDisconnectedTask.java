/*
 * Runnable that, when run, tells CardReaderController's static listener the serial link is gone;
 * it does not keep the controller argument.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onSerialDisconnected.
 */
final class SerialDisconnectedTask implements Runnable {
	SerialDisconnectedTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onSerialDisconnected();
	}
}
