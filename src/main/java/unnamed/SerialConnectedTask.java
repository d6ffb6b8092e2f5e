/*
 * Runnable that forwards a serial-link connect to CardReaderController's static listener; it does
 * not keep the controller argument.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onSerialConnected.
 */
final class SerialConnectedTask implements Runnable {
	SerialConnectedTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onSerialConnected();
	}
}
