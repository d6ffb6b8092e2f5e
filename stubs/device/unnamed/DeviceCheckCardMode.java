package unnamed;

/**
 * Stand-in for the card modes of the device SDK behind DeviceController.
 */
enum DeviceCheckCardMode {
	SWIPE_OR_INSERT, INSERT
}
