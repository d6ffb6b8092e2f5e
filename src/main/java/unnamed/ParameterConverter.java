/*
 * Converts the caller's enums to DeviceController's by constant name and builds the hex TLV for
 * the extended start command. encodeAmountTlv drives the build: it picks the currency exponent,
 * makes 12-digit amounts with amountDigits, then joins entries made by encodeTlv. It returns null
 * if any part is invalid.
 */
package unnamed;

import java.util.Arrays;

/**
 * Turns startEmv's and setAmount's parameters into DeviceController's values, and into the hex TLV
 * entries of the extended start command.
 */
final class ParameterConverter {
	/**
	 * The byte sent is the match index plus one, so these names must keep this order and match
	 * CheckCardMode's spelling.
	 */
	private static final String[] checkCardModes = { "SWIPE", "INSERT", "SWIPE_OR_INSERT", "TAP" };
	/**
	 * The type bytes of the amount command, by TransactionType name.
	 */
	private static final String[] transactionTypes = { "GOODS", "SERVICES", "CASHBACK", "INQUIRY", "TRANSFER",
			"PAYMENT", "REFUND", "VOID", "REVERSAL" };
	/**
	 * Parallel to transactionTypes: entry i is the code for name i, so both arrays must keep the
	 * same length and order.
	 */
	private static final String[] transactionTypeCodes = { "04", "08", "02", "06", "10", "12", "14", "5A", "5B" };

	/**
	 * Null when the type is missing or has no counterpart.
	 */
	static DeviceTransactionType convertTransactionType(TransactionType transactionType) {
		// A null type throws on name(), and a name DeviceTransactionType lacks throws in valueOf;
		// both end in the catch.
		try {
			return DeviceTransactionType.valueOf(transactionType.name());
		} catch (Exception e) {
			return null;
		}
	}

	static DeviceCheckCardMode convertCheckCardMode(CheckCardMode checkCardMode) {
		try {
			return DeviceCheckCardMode.valueOf(checkCardMode.name());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The characters as one string, "USD" for U, S, D.
	 */
	static Object convertCurrencyCharacters(CurrencyCharacter[] currencyCharacters) {
		StringBuilder text = new StringBuilder();
		for (CurrencyCharacter character : currencyCharacters) {
			text.append(character.name());
		}
		return text.toString();
	}

	/**
	 * One TLV entry as hex. An Integer from 0 to 255 is one byte, a String is read as hex, a
	 * CheckCardMode is one byte (1 swipe, 2 insert, 3 swipe or insert, 4 tap) and 1 to 3
	 * CurrencyCharacters are their codes. Anything else gives null.
	 */
	static String encodeTlv(Object value, String tag) {
		byte[] bytes;
		if (value instanceof Integer) {
			int number = (Integer) value;
			// Only one unsigned byte fits; values like 256 or -1 are refused, not truncated.
			if (number < 0 || number > 255) {
				return null;
			}
			bytes = new byte[] { (byte) number };
		} else if (value instanceof String) {
			try {
				bytes = HexUtils.hexToBytes((String) value);
			} catch (Exception e) {
				return null;
			}
		} else if (value instanceof CheckCardMode) {
			int index = Arrays.asList(checkCardModes).indexOf(((CheckCardMode) value).name());
			if (index < 0) {
				return null;
			}
			bytes = new byte[] { (byte) (index + 1) };
		} else if (value instanceof CurrencyCharacter[] && ((CurrencyCharacter[]) value).length > 0
				&& ((CurrencyCharacter[]) value).length <= 3) {
			CurrencyCharacter[] characters = (CurrencyCharacter[]) value;
			bytes = new byte[characters.length];
			for (int i = 0; i < characters.length; i++) {
				bytes[i] = ((byte[]) CurrencyCharacterCodes.table.get(characters[i]))[0];
			}
		} else {
			return null;
		}
		// The length is one byte of hex. Past 127 the BER-TLV long form puts 81 before it, so 200
		// bytes give tag, 81, C8, data, while 6 bytes give tag, 06, data.
		String length = HexUtils.toHex(new byte[] { (byte) bytes.length });
		return tag + (bytes.length > 127 ? "81" : "") + length + HexUtils.toHex(bytes);
	}

	/**
	 * The EMV amount entries: amount 9F02 and cashback 9F03 as 12 digits in the currency's exponent,
	 * currency code 5F2A and transaction type 9C when given. A missing amount counts as zero; an
	 * amount that is not a String of digits with at most exponent decimals gives null.
	 */
	static String encodeAmountTlv(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType) {
		String currency = null;
		int exponent = 2;
		if (currencyCode != null) {
			currency = (String) currencyCode;
			// Left-pads with zeros to four digits so the code fills two bytes; a three-digit code
			// gains one 0. Longer codes stay unchanged and are refused below.
			while (currency.length() < 4) {
				currency = "0" + currency;
			}
			if (CardReaderController.currencyExponents.containsKey(currency)) {
				exponent = CardReaderController.currencyExponents.get(currency);
			}
		}
		String amountDigits = amountDigits(amount, exponent);
		String cashbackDigits = amountDigits(cashbackAmount, exponent);
		if (amountDigits == null || cashbackDigits == null) {
			return null;
		}
		// Both digit strings are 12 hex digits, so each entry is the tag, 06 and the digits.
		String tlv = encodeTlv(amountDigits, "9F02") + encodeTlv(cashbackDigits, "9F03");
		if (currency != null) {
			String entry = encodeTlv(currency, "5F2A");
			// Refuses a code that is not hex or that stayed longer than four digits after padding.
			if (entry == null || currency.length() != 4) {
				return null;
			}
			tlv += entry;
		}
		if (transactionType != null) {
			int index = Arrays.asList(transactionTypes).indexOf(((TransactionType) transactionType).name());
			if (index < 0) {
				return null;
			}
			tlv += encodeTlv(transactionTypeCodes[index], "9C");
		}
		return tlv;
	}

	/**
	 * With exponent 2, "10.5" splits into 10 and 5, the fraction pads to 50, and 1050 pads to
	 * 000000001050; "10." gives 000000001000.
	 */
	private static String amountDigits(Object amount, int exponent) {
		if (amount == null) {
			amount = "0";
		}
		// Caps whole digits at 12 minus exponent and decimals at exponent, so the padded result
		// never passes 12 digits; signs, commas and non-String values are refused.
		if (!(amount instanceof String) || !((String) amount).matches("\\d{1," + (12 - exponent) + "}(\\.\\d{0," + exponent + "})?")) {
			return null;
		}
		String[] parts = ((String) amount).split("\\.", -1);
		String digits = parts[0];
		String fraction = parts.length > 1 ? parts[1] : "";
		while (fraction.length() < exponent) {
			fraction += "0";
		}
		digits += fraction;
		while (digits.length() < 12) {
			digits = "0" + digits;
		}
		return digits;
	}
}
