/*
 * Holds the BatteryLevel captured when created and gives it to onBatteryLow on
 * CardReaderController's static listener when run.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onBatteryLow.
 */
final class BatteryLowTask implements Runnable {
	private final BatteryLevel batteryStatus;

	BatteryLowTask(CardReaderController controller, BatteryLevel batteryStatus) {
		this.batteryStatus = batteryStatus;
	}

	public void run() {
		CardReaderController.listener.onBatteryLow(batteryStatus);
	}
}
