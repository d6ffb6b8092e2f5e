/*
 * Reads the stored amount into bytes, resets the stored amount and transaction type, then sends
 * the bytes.
 */
package unnamed;

/**
 * Sends the stored amount (command 4) and clears it, so the next request asks again.
 */
final class SendAmountTask implements Runnable {
	private final PaymentDeviceController controller;

	SendAmountTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		// The bytes are built before the reset below, so they hold the values set before this task
		// ran.
		byte[] data = PaymentDeviceController.buildAmountData();
		PaymentDeviceController.clearAwaitingAmount(false);
		PaymentDeviceController.clearTransactionType(null);
		controller.sendToDevice((byte) 4, data);
	}
}
