/*
 * Static helpers for the reader's one-byte XOR check.
 */
package unnamed;

/**
 * The reader's check byte: the XOR of all bytes.
 */
final class Checksum {
	private Checksum() {
	}

	static byte calculate(byte[] bytes) {
		byte result = 0;
		for (byte value : bytes) {
			result ^= value;
		}
		return result;
	}

	/**
	 * The same check byte read as 0..255; an empty array gives 0.
	 */
	static int calculateUnsigned(byte[] bytes) {
		return calculate(bytes) & 0xff;
	}
}
