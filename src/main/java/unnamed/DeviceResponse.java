/*
 * Acknowledgement frame: the command byte it answers plus a one-byte status, both fixed once
 * built.
 */
package unnamed;

/**
 * One-byte acknowledgement of a command: status 0 is accepted; negative statuses are the link's
 * states that PaymentDeviceController.handleResponse() dispatches on (-14 asks for a retry).
 */
class DeviceResponse extends DeviceFrame {
	private final byte status;

	DeviceResponse(byte command, byte status) {
		super(command);
		this.status = status;
	}

	byte getStatus() {
		return status;
	}
}
