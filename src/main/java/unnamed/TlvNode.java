/*
 * Mutable holder filled by TlvParser.parse; children is an empty list for primitive tags.
 */
package unnamed;

import java.util.List;

/**
 * One BER-TLV element: tag and value as hex; a constructed tag also has its parsed children.
 */
class TlvNode {
	String tag;
	String value;
	List children;
}
