/*
 * A Runnable that passes the reported BatteryLevel to onBatteryLow on PaymentDeviceController's
 * static listener.
 */
package unnamed;

final class BatteryLowCallback implements Runnable {
	private final BatteryLevel level;

	BatteryLowCallback(PaymentDeviceController controller, BatteryLevel level) {
		this.level = level;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onBatteryLow(level);
	}
}
