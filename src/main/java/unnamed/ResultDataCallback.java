/*
 * Passes a raw Hashtable of result data to onReturnResultData of the listener current at run time.
 */
package unnamed;

import java.util.Hashtable;

final class ResultDataCallback implements Runnable {
	private final Hashtable data;

	ResultDataCallback(PaymentDeviceController controller, Hashtable data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnResultData(data);
	}
}
