package unnamed;

/**
 * Success or failure of a reader operation.
 */
enum ResultCode {
	SUCCESS, FAIL
}
