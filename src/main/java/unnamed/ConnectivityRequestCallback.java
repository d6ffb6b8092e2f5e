/*
 * Passes the server-connectivity request to the static PaymentDeviceController listener when run.
 */
package unnamed;

final class ConnectivityRequestCallback implements Runnable {
	ConnectivityRequestCallback(PaymentDeviceController controller) {
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestServerConnectivity();
	}
}
