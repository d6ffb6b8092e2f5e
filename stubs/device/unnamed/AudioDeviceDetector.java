package unnamed;

/**
 * Stand-in for the headset-jack detector of CardReaderController's audio link: whether a reader is
 * plugged into the jack. CardReaderController reads it statically, with no instance.
 */
final class AudioDeviceDetector {
	static boolean plugged;
}
