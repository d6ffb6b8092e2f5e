/*
 * Converts the card bytes to hex and lets TlvParser split them into tags. trackData then copies
 * only the tags it knows into a new table, under the key names RamblerListener's onDecodeCompleted
 * also uses.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Decodes the TLV of a swiped card that follows the card-check status byte: C1 masked PAN and
 * 5F20 cardholder name (text), 5F24 expiry (YYMMDD), C0 KSN and C2 encrypted tracks (hex).
 */
final class ResponseDecoder {
	private final Hashtable tags;

	ResponseDecoder(ResponseParser parser, byte[] data) {
		tags = TlvParser.decode(HexUtils.toHex(data));
	}

	Hashtable trackData() {
		Hashtable<String, String> data = new Hashtable<>();
		put(data, "maskedPAN", text("C1"));
		put(data, "cardholderName", text("5F20"));
		String expiry = (String) tags.get("5F24");
		// Keeps only the first four characters; a tag shorter than four throws
		// StringIndexOutOfBoundsException.
		put(data, "expiryDate", expiry == null ? null : expiry.substring(0, 4));
		put(data, "ksn", (String) tags.get("C0"));
		put(data, "encTracks", (String) tags.get("C2"));
		return data;
	}

	private String text(String tag) {
		String value = (String) tags.get(tag);
		// new String(bytes) decodes with the platform default charset.
		return value == null ? null : new String(HexUtils.hexToBytes(value));
	}

	private static void put(Hashtable<String, String> data, String key, String value) {
		// Hashtable throws on null values, so a missing tag leaves its key out instead.
		if (value != null) {
			data.put(key, value);
		}
	}
}
