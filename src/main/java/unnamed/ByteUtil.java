/*
 * Static byte helpers for reader frames: the check byte, a hex dump to the verbose log, and a test
 * for text the reader would misread.
 */
package unnamed;

public final class ByteUtil {
	private static final String FORBIDDEN = "%E?;+";

	// LRC of a reader frame: the XOR of all its bytes
	public static byte checksum(byte[] data) {
		return Checksum.calculate(data);
	}

	/**
	 * Each byte becomes two uppercase hex digits and a space, then the trailing space is trimmed:
	 * {0x0A, -1} logs as "0A FF".
	 */
	public static void logBytes(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 3);
		for (byte b : data)
			hex.append(String.format("%02X ", b));
		Logger.logVerbose(hex.toString().trim());
	}

	// true if the text holds a character the reader takes as a track sentinel
	public static boolean containsForbidden(String text) {
		// Stops at the first match; empty text returns false.
		for (int i = 0; i < text.length(); i++)
			if (FORBIDDEN.indexOf(text.charAt(i)) >= 0)
				return true;
		return false;
	}
}
