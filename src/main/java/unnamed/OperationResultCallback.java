/*
 * Delivers the stored raw Hashtable, as given, to onReturnOperationResult of the listener present
 * at run time.
 */
package unnamed;

import java.util.Hashtable;

final class OperationResultCallback implements Runnable {
	private final Hashtable data;

	OperationResultCallback(PaymentDeviceController controller, Hashtable data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnOperationResult(data);
	}
}
