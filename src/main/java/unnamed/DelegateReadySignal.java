/*
 * A volatile flag, so the polling thread sees the write without a lock; the controller argument is
 * not kept.
 */
package unnamed;

/**
 * Set by CreateDelegateTask once the delegate controller is ready; createDelegate() polls it.
 */
final class DelegateReadySignal {
	volatile boolean ready;

	DelegateReadySignal(PaymentDeviceController controller) {
	}
}
