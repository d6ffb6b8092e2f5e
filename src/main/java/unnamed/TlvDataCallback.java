/*
 * When run, hands the stored Hashtable to PaymentDeviceController's static listener through
 * onReturnTlvData.
 */
package unnamed;

import java.util.Hashtable;

final class TlvDataCallback implements Runnable {
	private final Hashtable data;

	TlvDataCallback(PaymentDeviceController controller, Hashtable data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnTlvData(data);
	}
}
