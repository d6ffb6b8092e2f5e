/*
 * Asks the static PaymentDeviceController.listener for the final confirmation, read at run time.
 */
package unnamed;

final class FinalConfirmRequestCallback implements Runnable {
	FinalConfirmRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestFinalConfirm();
	}
}
