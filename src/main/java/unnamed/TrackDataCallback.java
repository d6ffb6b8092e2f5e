/*
 * When run, hands the stored track Hashtable to PaymentDeviceController's static listener through
 * onReturnTrackData.
 */
package unnamed;

import java.util.Hashtable;

final class TrackDataCallback implements Runnable {
	private final Hashtable data;

	TrackDataCallback(PaymentDeviceController controller, Hashtable data) {
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnTrackData(data);
	}
}
