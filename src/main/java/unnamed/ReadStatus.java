/*
 * These statuses reach the listener's onReturnReadResult through ReadResultCallback.
 */
package unnamed;

/**
 * Result of a card check: which card was read, or why none was.
 */
public enum ReadStatus {
	NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2, USE_ICC_CARD, KEY_ERROR
}
