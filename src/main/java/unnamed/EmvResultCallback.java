/*
 * Hands the EMV result table to the static PaymentDeviceController.listener as it was captured,
 * read at run time.
 */
package unnamed;

import java.util.Hashtable;

final class EmvResultCallback implements Runnable {
	private final Hashtable data;

	EmvResultCallback(PaymentDeviceController controller, Hashtable data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnEmvResult(data);
	}
}
