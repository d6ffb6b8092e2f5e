/*
 * Carries a device-info table to CardReaderController's static listener. The listener is read when
 * run() executes, not at construction, and the controller argument is not kept.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnDeviceInfo.
 */
final class DeviceInfoResultTask implements Runnable {
	private final Hashtable<String, String> deviceInfo;

	DeviceInfoResultTask(CardReaderController controller, Hashtable<String, String> deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void run() {
		CardReaderController.listener.onReturnDeviceInfo(deviceInfo);
	}
}
