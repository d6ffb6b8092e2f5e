/*
 * Reports the on or off power state to PaymentDeviceController.listener, read when run executes.
 */
package unnamed;

final class PowerStateCallback implements Runnable {
	private final boolean on;

	PowerStateCallback(PaymentDeviceController controller, boolean on) {
		this.on = on;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnPowerState(on);
	}
}
