/*
 * Runnable that reports an unplug to CardReaderController's static listener; the controller
 * argument is not kept.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onDeviceUnplugged.
 */
final class DeviceUnpluggedTask implements Runnable {
	DeviceUnpluggedTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onDeviceUnplugged();
	}
}
