/*
 * Swaps PaymentDeviceController over to a delegate built from the given settings, then raises the
 * ready flag that waiting code checks.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Builds the delegate controller on the handler's thread and hands the work over to it.
 */
final class CreateDelegateTask implements Runnable {
	private final DelegateReadySignal signal;
	private final Hashtable settings;

	CreateDelegateTask(PaymentDeviceController controller, DelegateReadySignal signal, Hashtable settings) {
		this.signal = signal;
		this.settings = settings;
	}

	@Override
	public void run() {
		PaymentDeviceController.delegate = new DelegateController(PaymentDeviceController.context, settings);
		PaymentDeviceController.useDelegate = true;
		// Set last, so code that checks the flag finds it true only after delegate and useDelegate
		// have been assigned.
		signal.ready = true;
	}
}
