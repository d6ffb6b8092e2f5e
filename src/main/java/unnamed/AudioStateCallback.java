/*
 * A Runnable that passes the audio state's success flag to PaymentDeviceController's static
 * listener.
 */
package unnamed;

final class AudioStateCallback implements Runnable {
	private final boolean success;

	AudioStateCallback(PaymentDeviceController controller, boolean success) {
		this.success = success;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnAudioState(success);
	}
}
