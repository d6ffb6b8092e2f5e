package unnamed;

/**
 * Stand-in (with DelegateController): how the delegate reader SDK waits for a card.
 */
enum DelegateCardMode {
	SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
