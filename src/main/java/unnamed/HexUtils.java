/*
 * Conversion between hex text and bytes; no method here reads the static controller field.
 */
package unnamed;

import java.util.Locale;

/**
 * Hex text to bytes and back, for the reader controllers.
 */
final class HexUtils {
	static PaymentDeviceController controller;

	private HexUtils() {
	}

	/**
	 * Throws IllegalArgumentException on an odd length or a character that is not a hex digit.
	 */
	static byte[] hexToBytes(String hex) {
		// "0aF3" gives the bytes 0x0A and 0xF3, because Character.digit accepts both letter cases.
		// A null string throws NullPointerException here.
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int index = 0; index < bytes.length; index++) {
			int high = Character.digit(hex.charAt(index * 2), 16);
			int low = Character.digit(hex.charAt(index * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			// The first character fills the high four bits and the second fills the low four.
			bytes[index] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	/**
	 * Output is always upper case with two digits per byte, so an empty array gives an empty
	 * string.
	 */
	static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte value : bytes) {
			builder.append(byteToHex(value));
		}
		return builder.toString();
	}

	static String byteToHex(byte value) {
		// Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as "FF";
		// Locale.ENGLISH keeps the digits ASCII whatever the default locale.
		return String.format(Locale.ENGLISH, "%02X", value & 0xff);
	}
}
