/*
 * A Runnable that passes the interruption flag to onAudioInterrupted on PaymentDeviceController's
 * static listener.
 */
package unnamed;

final class AudioInterruptedCallback implements Runnable {
	private final boolean interrupted;

	AudioInterruptedCallback(PaymentDeviceController controller, boolean interrupted) {
		this.interrupted = interrupted;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onAudioInterrupted(interrupted);
	}
}
