package unnamed;

/**
 * How the reader waits for a card.
 */
enum CheckCardMode {
	SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
