/*
 * Hands the raw list of applications to onRequestSelectApplication of the listener current at run
 * time; the list is not copied.
 */
package unnamed;

import java.util.ArrayList;

final class SelectApplicationCallback implements Runnable {
	private final ArrayList applications;

	SelectApplicationCallback(PaymentDeviceController controller, ArrayList applications) {
		this.applications = applications;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onRequestSelectApplication(applications);
	}
}
