/*
 * Runnable that only logs the payload as hex; it sends nothing and does not store the parser
 * argument.
 */
package unnamed;

/**
 * Logs a message whose command the parser does not know.
 */
final class UnknownCommandTask implements Runnable {
	private final byte[] payload;

	UnknownCommandTask(ResponseParser parser, byte[] payload) {
		this.payload = payload;
	}

	@Override
	public void run() {
		Logger.logDebug("ResponseParser: unknown command, payload " + HexUtils.toHex(payload));
	}
}
