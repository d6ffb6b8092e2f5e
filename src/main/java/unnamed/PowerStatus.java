/*
 * The three outcomes reach the listener's onReturnProgress through ProgressCallback.
 */
package unnamed;

/**
 * Result of powering on the inserted chip card.
 */
enum PowerStatus {
	SUCCESS, NO_RESPONSE, NOT_YET_POWER_ON
}
