/*
 * Two constants with ordinals 0 and 1, START and START_WITH_FORCE_ONLINE.
 */
package unnamed;

/**
 * How an EMV transaction starts.
 */
public enum EmvOption {
	START, START_WITH_FORCE_ONLINE
}
