/*
 * Hands one EmvRecord to the static PaymentDeviceController.listener, read when run() executes.
 */
package unnamed;

final class EmvRecordCallback implements Runnable {
	private final EmvRecord record;

	EmvRecordCallback(PaymentDeviceController controller, EmvRecord record) {
		this.record = record;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnEmvRecord(record);
	}
}
