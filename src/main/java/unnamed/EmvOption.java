package unnamed;

/**
 * How an EMV transaction starts.
 */
enum EmvOption {
	START, START_WITH_FORCE_ONLINE
}
