/*
 * Decodes one FF61 block into a one-entry table; it does not store the parser argument.
 */
package unnamed;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Unwraps an FF61 block (FF 61, a two-byte length, the data, a check byte): "finalMessage" is the
 * data as hex.
 */
final class TagBlockDecoder {
	private final byte[] block;

	TagBlockDecoder(ResponseParser parser, byte[] block) {
		this.block = block;
	}

	Hashtable tags() {
		// The length is read big-endian from bytes 2 and 3: 00 03 takes the three bytes at offsets
		// 4 to 6. The block must hold at least four bytes, and the trailing check byte is never
		// read.
		int length = (block[2] & 0xff) << 8 | block[3] & 0xff;
		Hashtable<String, String> tags = new Hashtable<>();
		tags.put("finalMessage", HexUtils.toHex(Arrays.copyOfRange(block, 4, 4 + length)));
		return tags;
	}
}
