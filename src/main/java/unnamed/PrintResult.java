package unnamed;

/**
 * Result of a print job; the reader sends none yet, so no value is named.
 */
public enum PrintResult {
}
