package unnamed;

/**
 * Selects how input is filled out to a whole block.
 */
public enum PaddingMode {

	/**
	 * Pad the array with zeros, if needed, out to the next whole block.
	 */
	ZERO_PADDING,

	/**
	 * Pad the given array out to the next whole block, following the PKCS7 padding scheme.
	 */
	PKCS7
}
