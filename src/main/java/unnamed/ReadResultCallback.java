/*
 * Hands a ReadStatus and its raw Hashtable of read data to onReturnReadResult of the listener
 * current at run time.
 */
package unnamed;

import java.util.Hashtable;

final class ReadResultCallback implements Runnable {
	private final ReadStatus status;
	private final Hashtable data;

	ReadResultCallback(PaymentDeviceController controller, ReadStatus status, Hashtable data) {
		this.status = status;
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnReadResult(status, data);
	}
}
