/*
 * The two outcomes reported through onReturnCalibrationResult.
 */
package unnamed;

/**
 * Result of an audio calibration run.
 */
enum CalibrationResult {
	SUCCESS, FAIL
}
