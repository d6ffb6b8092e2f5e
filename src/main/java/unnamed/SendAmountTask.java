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
		byte[] data = PaymentDeviceController.buildAmountData();
		PaymentDeviceController.access$3700(false);
		PaymentDeviceController.access$4500(null);
		controller.sendToDevice((byte) 4, data);
	}
}
