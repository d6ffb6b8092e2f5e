/*
 * Modes in which the reader can wait for a card.
 */
package unnamed;

/**
 * How the reader waits for a card.
 */
public enum CheckCardMode {
	SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
