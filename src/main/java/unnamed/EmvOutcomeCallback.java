/*
 * Hands an EmvOutcome and its data table to the static PaymentDeviceController.listener, read at
 * run time.
 */
package unnamed;

import java.util.Hashtable;

final class EmvOutcomeCallback implements Runnable {
	private final EmvOutcome outcome;
	private final Hashtable data;

	EmvOutcomeCallback(PaymentDeviceController controller, EmvOutcome outcome, Hashtable data) {
		this.outcome = outcome;
		this.data = data;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnEmvOutcome(outcome, data);
	}
}
