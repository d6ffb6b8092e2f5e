/*
 * Outcome values that PhoneNumberTask hands to onReturnPhoneNumber together with the number.
 */
package unnamed;

public enum PhoneEntryResult {
	ENTERED, TIMEOUT, WRONG_LENGTH, CANCEL, BYPASS
}
