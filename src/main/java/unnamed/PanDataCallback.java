/*
 * Delivers the stored string to onReturnPanData, reading the static listener only when run.
 */
package unnamed;

final class PanDataCallback implements Runnable {
	private final String data;

	PanDataCallback(PaymentDeviceController controller, String data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnPanData(data);
	}
}
