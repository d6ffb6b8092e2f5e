/*
 * Runnable that reports a plug-in to CardReaderController's static listener; the controller
 * argument is not kept.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onDevicePlugged.
 */
final class DevicePluggedTask implements Runnable {
	DevicePluggedTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onDevicePlugged();
	}
}
