package unnamed;

/**
 * Stand-in for the headset-jack detector of CardReaderController's audio link: whether a reader is
 * plugged into the jack. CardReaderController reads it through a null reference, so it is static.
 */
final class AudioDeviceDetector {
	static boolean plugged;
}
