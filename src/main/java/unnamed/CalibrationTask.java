/*
 * Starts one calibration round by sending a fresh random pattern.
 */
package unnamed;

import java.util.Random;

/**
 * Runs a calibration: the reader must echo a random pattern (command 74, answered by 75).
 */
final class CalibrationTask implements Runnable {
	private final PaymentDeviceController controller;

	CalibrationTask(PaymentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		byte[] pattern = new byte[8];
		new Random().nextBytes(pattern);
		// The pattern and busy flag are stored before the send, so a reply arriving at once finds
		// the expected bytes in place.
		DeviceSettings.expectedPayload = pattern;
		DeviceSettings.busy = true;
		controller.sendToDevice((byte) 74, pattern);
	}
}
