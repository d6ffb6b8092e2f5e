/*
 * Shared static state for the audio link. reload() resets the tuning values, and endOperation() or
 * abortOperation() close the running operation. These fields are global and unsynchronized, so
 * every reader and writer sees the same single copy.
 */
package unnamed;

import android.content.Context;

/**
 * Audio tuning of the reader link and the state of an operation the link runs on its own (busy),
 * such as a calibration. reload(true) puts the tuning back to its defaults.
 */
final class DeviceSettings {
	static int outputSetting;
	static boolean inputSetting;
	static boolean busy;
	static boolean delayVolumeChange;
	static int volumeOffset;
	static byte channelId;
	static String cachedDeviceInfo = "";
	static PaymentDeviceController controller;
	static CommandChannel commandChannel;
	static AudioEngine audioEngine;
	static Context context;
	/**
	 * What the reader must echo (command 75) for the running operation to succeed.
	 */
	static byte[] expectedPayload;

	private DeviceSettings() {
	}

	/**
	 * With reset false nothing changes. busy and expectedPayload are left alone in both cases.
	 */
	static void reload(boolean reset) {
		if (reset) {
			outputSetting = 0;
			inputSetting = false;
			delayVolumeChange = false;
			volumeOffset = 0;
		}
	}

	static void setPayloadMatched(boolean matched) {
		endOperation(matched);
	}

	/**
	 * busy is read before abortOperation() clears it, so a result is reported only if an operation
	 * was running. For example, a second call after the first has already ended sends nothing.
	 */
	static void endOperation(boolean success) {
		boolean wasBusy = busy;
		abortOperation();
		if (wasBusy) {
			controller.notifyCalibrationResult(success ? CalibrationResult.SUCCESS : CalibrationResult.FAIL);
		}
	}

	/**
	 * Clears both fields together, so a cleared operation never leaves a stale payload to compare
	 * against.
	 */
	static void abortOperation() {
		busy = false;
		expectedPayload = null;
	}
}
