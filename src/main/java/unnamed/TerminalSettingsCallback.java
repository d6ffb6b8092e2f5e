/*
 * Delivers a settings Hashtable to PaymentDeviceController's static listener through
 * onReturnTerminalSettings when run; it passes the same table instance it was given.
 */
package unnamed;

import java.util.Hashtable;

final class TerminalSettingsCallback implements Runnable {
	private final Hashtable settings;

	TerminalSettingsCallback(PaymentDeviceController controller, Hashtable settings) {
		this.settings = settings;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnTerminalSettings(settings);
	}
}
