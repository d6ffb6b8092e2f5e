package unnamed;

/**
 * Stand-in for the EMV start options of the device SDK behind DeviceController.
 */
enum DeviceEmvOption {
	START, START_WITH_FORCE_ONLINE
}
