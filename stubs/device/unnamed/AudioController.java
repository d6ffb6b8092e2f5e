package unnamed;

/**
 * Stand-in for CardReaderController's audio-jack link, its AUDIO mode, which nothing turns on (the
 * audio readers have their own link in PaymentDeviceController). CardReaderController calls its
 * static members, with no instance. There is no modem behind it: send writes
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
