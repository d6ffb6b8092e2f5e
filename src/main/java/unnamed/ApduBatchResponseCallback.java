/*
 * A Runnable that hands the raw Hashtable of APDU batch responses, as received, to
 * PaymentDeviceController's static listener.
 */
package unnamed;

import java.util.Hashtable;

final class ApduBatchResponseCallback implements Runnable {
	private final Hashtable responses;

	ApduBatchResponseCallback(PaymentDeviceController controller, Hashtable responses) {
		this.responses = responses;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnApduBatchResponse(responses);
	}
}
