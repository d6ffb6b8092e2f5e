/*
 * Passes a calibration outcome to the static PaymentDeviceController listener when run.
 */
package unnamed;

final class CalibrationResultCallback implements Runnable {
	private final CalibrationResult result;

	CalibrationResultCallback(PaymentDeviceController controller, CalibrationResult result) {
		this.result = result;
	}

	@Override
	public void run() {
		PaymentDeviceController.listener.onReturnCalibrationResult(result);
	}
}
