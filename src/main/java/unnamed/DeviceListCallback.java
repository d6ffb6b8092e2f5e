/*
 * Hands a device list to the static PaymentDeviceController.listener as it was captured, read at
 * run time.
 */
package unnamed;

import java.util.List;

final class DeviceListCallback implements Runnable {
	private final List list;

	DeviceListCallback(PaymentDeviceController controller, List list) {
		this.list = list;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnDeviceList(list);
	}
}
