/*
 * Passes the item array as given to onRequestMenuItems on the listener current when the task runs.
 */
package unnamed;

final class MenuItemsCallback implements Runnable {
	private final String[] items;

	MenuItemsCallback(PaymentDeviceController controller, String[] items) {
		this.items = items;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestMenuItems(items);
	}
}
