/*
 * Passes an array of data items to the static PaymentDeviceController listener when run.
 */
package unnamed;

final class DataItemsCallback implements Runnable {
	private final String[] items;

	DataItemsCallback(PaymentDeviceController controller, String[] items) {
		this.items = items;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnDataItems(items);
	}
}
