/*
 * Passes a calibration progress value to the static PaymentDeviceController listener when run.
 */
package unnamed;

final class CalibrationProgressCallback implements Runnable {
	private final double progress;

	CalibrationProgressCallback(PaymentDeviceController controller, double progress) {
		this.progress = progress;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onCalibrationProgress(progress);
	}
}
