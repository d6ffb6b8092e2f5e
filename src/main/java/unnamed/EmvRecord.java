/*
 * Plain holder whose package-visible fields are filled in by whatever parses the record; unset
 * fields stay null.
 */
package unnamed;

/**
 * A CAPK record the reader holds (an FF8242 block): index 9F22 and the DF824A-DF8250 fields as hex.
 */
class EmvRecord {
	String df824a;
	String df824b;
	String df824d;
	String df824e;
	String df824f;
	String df8250;
	String capkIndex;
}
