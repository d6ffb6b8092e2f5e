/*
 * Carries a device-info table to the listener. The static PaymentDeviceController.listener is read
 * when run() executes, not when the callback is built.
 */
package unnamed;

import java.util.Hashtable;

final class DeviceInfoCallback implements Runnable {
	private final Hashtable info;

	DeviceInfoCallback(PaymentDeviceController controller, Hashtable info) {
		this.info = info;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnDeviceInfo(info);
	}
}
