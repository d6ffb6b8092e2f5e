package unnamed;

/**
 * The controller whose commands are being built.
 */
final class CommandUtil {
	static CardReaderController controller;

	/**
	 * Throws on anything but hex digits, which setAmount uses to reject a currency code.
	 */
	static byte[] hexToBytes(String hex) {
		return HexUtils.hexToBytes(hex);
	}
}
