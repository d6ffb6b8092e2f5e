/*
 * Hands the success flag and card-data table to the static PaymentDeviceController.listener, both
 * captured at construction and read at run time.
 */
package unnamed;

import java.util.Hashtable;

final class EmvCardDataCallback implements Runnable {
	private final boolean success;
	private final Hashtable data;

	EmvCardDataCallback(PaymentDeviceController controller, boolean success, Hashtable data) {
		this.success = success;
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnEmvCardData(success, data);
	}
}
