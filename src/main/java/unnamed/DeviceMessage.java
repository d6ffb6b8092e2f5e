/*
 * A frame that carries a payload as well as its command byte. The flags and index fields are plain
 * package-visible values that the sender sets after construction.
 */
package unnamed;

/**
 * A command with its payload. Flags are nonzero on a repeat the sender makes when its message was
 * not acknowledged; index is the part number of a message sent in parts (0 for the first).
 */
class DeviceMessage extends DeviceFrame {
	private final byte[] payload;
	byte flags;
	int index;

	DeviceMessage(byte command, byte[] payload) {
		super(command);
		// A null payload is stored as an empty array, so getPayload() never returns null.
		this.payload = payload == null ? new byte[0] : payload;
	}

	byte getFlags() {
		return flags;
	}

	int getIndex() {
		return index;
	}

	byte[] getPayload() {
		return payload;
	}
}
