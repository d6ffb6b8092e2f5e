/*
 * Static lookups for the card-reader layer: a table of currency exponents filled once at class
 * load, and name-based conversions to the delegate enums.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Currency decimals by ISO 4217 numeric code (padded to four digits), and the values the delegate
 * controller takes.
 */
final class TypeMapper {
	/**
	 * Keys are four-digit strings: "0840" maps to 2 decimals and "0392" to 0, and an unlisted code
	 * gets null from get.
	 */
	static final Hashtable currencyExponents = new Hashtable<String, Integer>();

	static {
		String[] twoDecimals = { "0036", "0124", "0156", "0344", "0356", "0484", "0554", "0643", "0702", "0710",
				"0752", "0756", "0826", "0840", "0978" };
		for (String code : twoDecimals) {
			currencyExponents.put(code, 2);
		}
		currencyExponents.put("0392", 0);
		currencyExponents.put("0410", 0);
	}

	private TypeMapper() {
	}

	static DelegateTransactionType toDelegateTransactionType(TransactionType type) {
		// Matching is by constant name, so each TransactionType needs a DelegateTransactionType of
		// the same name or valueOf throws IllegalArgumentException; null maps to null.
		return type == null ? null : DelegateTransactionType.valueOf(type.name());
	}

	static DelegateCardMode toDelegateCardMode(CheckCardMode mode) {
		// Unlike the type mapping, a null mode throws NullPointerException from name().
		return DelegateCardMode.valueOf(mode.name());
	}
}
