/*
 * Splits one byte array into a command and a payload at run time.
 */
package unnamed;

import java.util.Arrays;

/**
 * Sends bytes as they are: the first is the command, the rest the payload.
 */
final class RawDataTask implements Runnable {
	private final PaymentDeviceController controller;
	private final byte[] data;

	RawDataTask(PaymentDeviceController controller, byte[] data) {
		this.controller = controller;
		this.data = data;
	}

	@Override
	public void run() {
		// For example, {4, 1, 2} sends command 4 with payload {1, 2}; a one-byte array sends an
		// empty payload, and an empty array throws ArrayIndexOutOfBoundsException.
		controller.sendToDevice(data[0], Arrays.copyOfRange(data, 1, data.length));
	}
}
