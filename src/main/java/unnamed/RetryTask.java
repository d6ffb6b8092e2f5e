/*
 * Holds no chunk state itself; what is left to send is kept by the listener behind
 * parser.listener.
 */
package unnamed;

/**
 * Started when the reader has answered a part of the data sent in 240-byte chunks: sends the next
 * chunk, if one is left.
 */
final class RetryTask implements Runnable {
	private final ResponseParser parser;

	RetryTask(ResponseParser parser) {
		this.parser = parser;
	}

	@Override
	public void run() {
		// Null is passed instead of new data, so the listener works from what it already holds.
		parser.listener.sendDataChunk(null);
	}
}
