/*
 * Base of both frame kinds on the reader link; it holds only the command byte, fixed when the
 * frame is built.
 */
package unnamed;

/**
 * A frame on the reader link: a command byte, then either a status (DeviceResponse, the
 * acknowledgement) or a payload (DeviceMessage).
 */
abstract class DeviceFrame {
	private final byte command;

	DeviceFrame(byte command) {
		this.command = command;
	}

	byte getCommand() {
		return command;
	}
}
