/*
 * Maps each letter to a one-byte array holding its ASCII code, so U maps to {0x55}.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The one-byte code the reader shows for each CurrencyCharacter: the letter's ASCII code.
 */
final class CurrencyCharacterCodes {
	/**
	 * The raw Hashtable is keyed by CurrencyCharacter and filled once when the class loads.
	 */
	static final Hashtable table = new Hashtable();

	static {
		for (CurrencyCharacter character : CurrencyCharacter.values()) {
			table.put(character, new byte[] { (byte) character.name().charAt(0) });
		}
	}
}
