/*
 * Reported with a message through ResultCallback to the listener's onReturnResult.
 */
package unnamed;

/**
 * Success or failure of a reader operation.
 */
public enum ResultCode {
	SUCCESS, FAIL
}
