package unnamed;

/**
 * Stand-in for CardReaderController's audio-jack link, its AUDIO mode, which nothing turns on (the
 * audio readers have their own link in PaymentDeviceController). CardReaderController reaches it
 * through a null reference, so its members are static. There is no modem behind it: send writes
 * nothing and refuses, so no command is ever in flight.
 */
final class AudioController {
	static boolean send(DeviceFrame command) {
		return false;
	}

	static byte getCurrentCommandCode() {
		return -1;
	}

	static void handleResponse(DeviceResponse response) {
	}

	static void clearPreviousCommand() {
	}

	static void onCancel() {
	}
}
