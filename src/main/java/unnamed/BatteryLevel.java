package unnamed;

/**
 * Battery warnings from the reader.
 */
enum BatteryLevel {
	LOW, CRITICALLY_LOW
}
